// Stand-in for the missing library superclass of ThemeHelper; nothing of it is called.
package lib.common.helper;

public class HelperBase {
}
