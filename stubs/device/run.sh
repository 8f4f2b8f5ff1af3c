#!/bin/bash
# Stand-in for the phone's device files: runs a command where /sys/class (kgsl GPU, thermal zones,
# power_supply battery), /sys/devices/system/cpu (cpuN/cpufreq, time_in_state), /data and
# /storage/emulated/0 are fake files from stubs/device/ or empty folders, and stubs/device/bin (dumpsys) is first on PATH. /proc/diskstats is the
# real one where this machine's first whole disk also shows, with live counters, as the phone's
# internal storage mmcblk0 (a background loop refreshes it every 0.2 s and ends with the command).
#
# Usage: stubs/device/run.sh [--unrooted] COMMAND...
#   --unrooted  also hides su and whereis, as on a phone without root.
# Needs root. Everything happens in a private mount namespace, so the host is unchanged afterwards.
set -e
DEV=$(dirname "$(readlink -f "$0")")

if [ -z "$SSM_DEVICE_NS" ]; then
  export SSM_DEVICE_NS=1
  exec unshare --mount --propagation private "$DEV/run.sh" "$@"
fi

UNROOTED=
if [ "$1" = "--unrooted" ]; then UNROOTED=1; shift; fi
[ $# -gt 0 ] || { echo "usage: $0 [--unrooted] COMMAND..." >&2; exit 2; }

# /data does not exist on this machine: build a new root from binds of the real top-level
# directories plus a tmpfs /data, and chroot into it.
NEW=/media
mount -t tmpfs -o mode=755 ssm-root "$NEW"
for e in /*; do
  n=${e#/}
  if [ -L "$e" ]; then cp -P "$e" "$NEW/$n"
  elif [ -d "$e" ]; then
    mkdir "$NEW/$n"
    case "$n" in
      media) ;;
      mnt) mount --bind "$e" "$NEW/$n" ;;
      *) mount --rbind "$e" "$NEW/$n" ;;
    esac
  fi
done
mkdir -p "$NEW/data"
mount -t tmpfs -o mode=771 ssm-data "$NEW/data"
mkdir -p "$NEW/data/data" "$NEW/data/local/tmp"
# The phone's shared storage, where the app finds its internal storage from Android 10 on.
mkdir -p "$NEW/storage/emulated/0/Download"

# /sys/class: the real class links (net, block, ...) plus the fake device classes.
STAGE=$NEW/data/.stage
mkdir -p "$STAGE"
mount -t tmpfs -o mode=755 ssm-class "$STAGE"
for d in /sys/class/*; do cp -a "$d" "$STAGE/" 2>/dev/null || true; done
rm -rf "$STAGE/kgsl" "$STAGE/thermal" "$STAGE/power_supply"
cp -r "$DEV/sys/class/." "$STAGE/"
mount --move "$STAGE" "$NEW/sys/class"

# /sys/devices/system/cpu: the real possible/online/present, one cpuN per real CPU.
mount -t tmpfs -o mode=755 ssm-cpu "$STAGE"
for f in possible online present offline kernel_max; do
  [ -r "/sys/devices/system/cpu/$f" ] && cat "/sys/devices/system/cpu/$f" > "$STAGE/$f"
done
for c in /sys/devices/system/cpu/cpu[0-9]*; do
  n=${c##*/}
  mkdir "$STAGE/$n"
  cp -r "$DEV/sys/devices/system/cpu/cpuN/." "$STAGE/$n/"
  echo 1 > "$STAGE/$n/online"
done
mount --move "$STAGE" "$NEW/sys/devices/system/cpu"
rmdir "$STAGE"

if [ -n "$UNROOTED" ]; then
  # A read-only overlay whose upper lower layer holds whiteouts hides the binaries.
  WH=$NEW/data/.whiteout
  mkdir -p "$WH"
  mount -t tmpfs ssm-wh "$WH"
  for b in su whereis; do mknod "$WH/$b" c 0 0; done
  mount -t overlay ssm-bin -o "lowerdir=$WH:/usr/bin" "$NEW/usr/bin"
  umount -l "$WH"
  rmdir "$WH"
fi

# /proc/diskstats: the first whole disk (not loop, zram, mmcblk or a partition) again as mmcblk0. Every
# 0.2 s a new copy goes to a tmpfs on /tmp outside the new root (whose /tmp is its own bind), is
# mounted beneath the previous copy on the new root's /proc/diskstats, and the previous copy is
# detached: a reader opens one whole copy. The loop watches this process (the command, after the
# exec) through a pidfd and ends with it.
DISK=$(while read -r _ _ name _; do
  case "$name" in loop*|zram*|mmcblk*) ;; *) [ -e "/sys/block/$name" ] && { echo "$name"; break; } ;; esac
done < /proc/diskstats)
if [ -n "$DISK" ] && ! grep -q ' mmcblk0 ' /proc/diskstats; then
  mount -t tmpfs -o mode=700 ssm-diskstats /tmp
  perl - "$DISK" "$NEW/proc/diskstats" $$ <<'EOF'
use POSIX ();
require 'syscall.ph';
my ($disk, $target, $pid) = @ARGV;
my ($n, $mounted) = (0, 0);
sub refresh {
  open my $in, '<', '/proc/diskstats' or return;
  local $/;
  my $text = <$in>;
  close $in;
  $text =~ s/^(\s*\d+\s+\d+ )\Q$disk\E( .*\n)/$&${1}mmcblk0$2/m;
  my $file = '/tmp/' . ++$n;
  open my $out, '>', $file or return;
  print $out $text;
  close $out or return;
  my $fd = syscall(&SYS_open_tree, -100, $file, 1);            # AT_FDCWD, OPEN_TREE_CLONE
  return unlink $file if $fd < 0;
  # MOVE_MOUNT_F_EMPTY_PATH, and MOVE_MOUNT_BENEATH once a copy is there
  my $ok = syscall(&SYS_move_mount, $fd, my $empty = '', -100, $target, $mounted ? 0x204 : 4) == 0;
  POSIX::close($fd);
  return unlink $file unless $ok;
  if ($mounted) {
    syscall(&SYS_umount2, $target, 2);                           # MNT_DETACH
    unlink "/tmp/$mounted";
  }
  $mounted = $n;
}
refresh();
my $pidfd = syscall(&SYS_pidfd_open, $pid + 0, 0);
die "run.sh: cannot mount $target\n" unless $mounted && $pidfd >= 0;
exit if fork;
open STDIN, '<', '/dev/null';
open STDOUT, '>', '/dev/null';
open STDERR, '>', '/dev/null';
my $watch = '';
vec($watch, $pidfd, 1) = 1;
until (select(my $ready = $watch, undef, undef, 0.2)) {
  refresh();
}
EOF
fi

export PATH="$DEV/bin:$PATH"
exec chroot "$NEW" /bin/sh -c 'cd "$1" && shift && exec "$@"' sh "$PWD" "$@"
