#!/usr/bin/env python3
"""Build helper for the Maven build (see README.md).

Unzips the AARs that Maven resolved, puts their classes on the class paths, links the
app's resources with Debian's aapt (R classes and the resource APK), writes an R class
for each library package, and writes Robolectric's test_config.properties.

Usage: android_prep.py <project dir> <build dir>
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

PROJECT = os.path.abspath(sys.argv[1])
BUILD = os.path.abspath(sys.argv[2])
ANDROID = os.path.join(BUILD, "android")
MANIFEST = os.path.join(PROJECT, "src/main/AndroidManifest.xml")
RES = os.path.join(PROJECT, "src/main/res")
ASSETS = os.path.join(PROJECT, "src/main/assets")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
PACKAGE = "com.dp.sysmonitor.app"


def read_list(name):
    path = os.path.join(ANDROID, name)
    if not os.path.exists(path):
        return []
    text = open(path).read().strip()
    return [p for p in text.split(os.pathsep) if p]


def newest(path):
    if not os.path.exists(path):
        return 0
    if os.path.isfile(path):
        return os.path.getmtime(path)
    t = os.path.getmtime(path)
    for root, dirs, files in os.walk(path):
        for n in dirs + files:
            t = max(t, os.path.getmtime(os.path.join(root, n)))
    return t


def up_to_date(stamp):
    if not os.path.exists(stamp):
        return False
    t = os.path.getmtime(stamp)
    inputs = [MANIFEST, RES, ASSETS, os.path.join(ANDROID, "aars-all.txt"), os.path.abspath(__file__)]
    return all(newest(p) <= t for p in inputs)


def aar_name(path):
    # ~/.m2/repository/<group path>/<artifact>/<version>/<artifact>-<version>.aar
    parts = path.split(os.sep)
    return parts[-3] + "-" + parts[-2]


def fix_values(text):
    # aapt 1 knows no <id name="x"/> in values, and no format on android: attributes in a styleable
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id name="([^"]+)">\s*</id>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'(<attr[^>]*name="android:[^"]+"[^>]*?)\s+format="[^"]*"', r'\1', text)
    text = re.sub(r'(<attr[^>]*?)\s+format="[^"]*"([^>]*name="android:[^"]+")', r'\1\2', text)
    text = re.sub(r'<dimen name="([^"]+)">([0-9.]+%)</dimen>',
                  r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
    return text


AAPT_ATTR = re.compile(r'<aapt:attr name="([^"]+)">\s*(.*?)\s*</aapt:attr>', re.S)


def fix_xml(path, text):
    text = text.replace('"@id/', '"@+id/')
    if "<aapt:attr" in text:
        base = os.path.splitext(os.path.basename(path))[0]
        folder = os.path.dirname(path)
        count = [0]

        def extract(m):
            count[0] += 1
            name = "%s__%d" % (base, count[0])
            inner = m.group(2)
            # carry the namespaces of the outer file
            ns = " ".join(sorted(set(re.findall(r'xmlns:\w+="[^"]+"', text))))
            inner = re.sub(r'^<(\w[\w.:]*)', lambda t: "<%s %s" % (t.group(1), ns), inner, count=1)
            open(os.path.join(folder, name + ".xml"), "w").write('<?xml version="1.0" encoding="utf-8"?>\n' + inner)
            return "\x00%s=\"@%s/%s\"\x00" % (m.group(1), os.path.basename(folder).split("-")[0], name)

        text = AAPT_ATTR.sub(extract, text)
        # move the extracted references into the enclosing tag as attributes
        while "\x00" in text:
            m = re.search(r'\x00([^\x00]+)\x00', text)
            attr = m.group(1)
            text = text[:m.start()] + text[m.end():]
            start = text.rfind("<", 0, m.start())
            close = text.find(">", start)
            if text[close - 1] == "/":
                close -= 1
            text = text[:close] + " " + attr + text[close:]
        text = text.replace("xmlns:aapt=\"http://schemas.android.com/aapt\"", "")
    return text


def prepare_res(src, dst):
    shutil.copytree(src, dst)
    for folder in os.listdir(dst):
        m = re.search(r'-v(\d+)$', folder)
        if m and int(m.group(1)) > 29:
            shutil.rmtree(os.path.join(dst, folder))
            continue
        fpath = os.path.join(dst, folder)
        for name in sorted(os.listdir(fpath)):
            f = os.path.join(fpath, name)
            if not name.endswith(".xml"):
                continue
            text = open(f, encoding="utf-8").read()
            new = fix_values(text) if folder.startswith("values") else fix_xml(f, text)
            if new != text:
                open(f, "w", encoding="utf-8").write(new)


def extract_classes(aar_dir, target, extracted):
    jars = [os.path.join(aar_dir, "classes.jar")]
    libs = os.path.join(aar_dir, "libs")
    if os.path.isdir(libs):
        jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith(".jar")]
    for jar in jars:
        if not os.path.exists(jar):
            continue
        with zipfile.ZipFile(jar) as z:
            for n in z.namelist():
                if n.endswith("/") or n.startswith("META-INF/"):
                    continue
                out = os.path.join(target, n)
                os.makedirs(os.path.dirname(out), exist_ok=True)
                with open(out, "wb") as o:
                    o.write(z.read(n))
                extracted.append(out)


def read_symbols(path):
    """R.txt lines: '<type> <class> <name> <value>'"""
    symbols = []
    if os.path.exists(path):
        for line in open(path):
            parts = line.split(None, 3)
            if len(parts) == 4:
                symbols.append(parts)
    return symbols


def write_library_r(package, lib_symbols, app_values, out_root):
    classes = {}
    for kind, cls, name, _ in lib_symbols:
        key = (cls, name)
        if key not in app_values:
            continue
        classes.setdefault(cls, []).append((kind, name, app_values[key][1]))
    if not classes:
        return
    folder = os.path.join(out_root, *package.split("."))
    os.makedirs(folder, exist_ok=True)
    lines = ["package %s;" % package, "", "public final class R {"]
    for cls in sorted(classes):
        lines.append("  public static final class %s {" % cls)
        for kind, name, value in classes[cls]:
            if kind == "int[]":
                lines.append("    public static final int[] %s = %s;" % (name, value.strip()))
            else:
                lines.append("    public static final int %s = %s;" % (name, value.strip()))
        lines.append("  }")
    lines.append("}")
    open(os.path.join(folder, "R.java"), "w").write("\n".join(lines) + "\n")


def main():
    os.makedirs(ANDROID, exist_ok=True)
    os.makedirs(os.path.join(BUILD, "native"), exist_ok=True)
    stamp = os.path.join(ANDROID, "prep.stamp")
    if up_to_date(stamp):
        print("android-prep: up to date")
        return
    main_aars = read_list("aars-main.txt")
    all_aars = read_list("aars-all.txt")
    classes = os.path.join(BUILD, "classes")
    test_classes = os.path.join(BUILD, "test-classes")

    listed = os.path.join(ANDROID, "extracted.txt")
    if os.path.exists(listed):
        for f in open(listed).read().splitlines():
            if os.path.exists(f):
                os.remove(f)

    unpacked = os.path.join(ANDROID, "aars")
    if os.path.exists(unpacked):
        shutil.rmtree(unpacked)
    extracted = []
    res_dirs = []
    libraries = []
    for aar in all_aars:
        name = aar_name(aar)
        folder = os.path.join(unpacked, name)
        with zipfile.ZipFile(aar) as z:
            z.extractall(folder)
        extract_classes(folder, classes if aar in main_aars else test_classes, extracted)
        if aar not in main_aars:
            continue
        res = os.path.join(folder, "res")
        if os.path.isdir(res):
            fixed = os.path.join(folder, "res-fixed")
            prepare_res(res, fixed)
            res_dirs.append(fixed)
        manifest = os.path.join(folder, "AndroidManifest.xml")
        if os.path.exists(manifest):
            m = re.search(r'package="([^"]+)"', open(manifest, encoding="utf-8").read())
            if m:
                libraries.append((m.group(1), os.path.join(folder, "R.txt")))
    open(listed, "w").write("\n".join(extracted) + "\n")

    r_out = os.path.join(BUILD, "generated-sources", "r")
    if os.path.exists(r_out):
        shutil.rmtree(r_out)
    os.makedirs(r_out)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", MANIFEST]
    if os.path.isdir(RES):
        cmd += ["-S", RES]
    for r in res_dirs:
        cmd += ["-S", r]
    if os.path.isdir(ASSETS):
        cmd += ["-A", ASSETS]
    apk = os.path.join(ANDROID, "resources.ap_")
    cmd += ["-I", FRAMEWORK, "-J", r_out, "-F", apk, "--output-text-symbols", ANDROID]
    subprocess.run(cmd, check=True)

    app_values = {}
    for kind, cls, name, value in read_symbols(os.path.join(ANDROID, "R.txt")):
        app_values[(cls, name)] = (kind, value)
    for package, rtxt in libraries:
        if package != PACKAGE:
            write_library_r(package, read_symbols(rtxt), app_values, r_out)

    config = os.path.join(test_classes, "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\n" % MANIFEST)
        f.write("android_resource_apk=%s\n" % apk)
        f.write("android_custom_package=%s\n" % PACKAGE)
    open(stamp, "w").write("")
    print("android-prep: %d AARs, %d resource folders" % (len(all_aars), len(res_dirs)))


if __name__ == "__main__":
    main()
