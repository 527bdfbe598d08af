/*
 * Holds export options as int bits; hasFlag needs every reference bit set, so 17 has both options.
 */
package nordazo;

public class ExportFlags {

  public static final int NONE = 0;
  public static final int EXPORT_CORES = 1;
  public static final int ADD_CORES_AS_ATTRIBUTES = 16;

  public ExportFlags(int value) {
    flags = value;
  }

  private int flags = NONE;

  public boolean hasFlag(int reference) {
    return (flags & reference) == reference;
  }
}
