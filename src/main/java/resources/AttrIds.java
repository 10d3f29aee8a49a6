/*
 * Declares int identifiers under attribute names as public constants in an abstract class that has
 * no other members.
 */
package resources;

public abstract class AttrIds {
   public static final int alpha = 2130968625;
   public static final int coordinatorLayoutStyle;
   public static final int font = 2130969177;
   public static final int fontProviderAuthority = 2130969179;
   public static final int fontProviderCerts = 2130969180;
   public static final int fontProviderFetchStrategy = 2130969181;
   public static final int fontProviderFetchTimeout = 2130969182;
   public static final int fontProviderPackage = 2130969183;
   public static final int fontProviderQuery = 2130969184;
   public static final int fontStyle = 2130969186;
   public static final int fontVariationSettings = 2130969187;
   public static final int fontWeight = 2130969188;
   public static final int keylines = 2130969291;
   public static final int layout_anchor = 2130969303;
   public static final int layout_anchorGravity = 2130969304;
   public static final int layout_behavior = 2130969305;
   public static final int layout_dodgeInsetEdges = 2130969354;
   public static final int layout_insetEdge = 2130969364;
   public static final int layout_keyline = 2130969365;
   public static final int statusBarBackground = 2130969735;
   public static final int ttcIndex = 2130969951;

   static {
      // Assigned here rather than inline, so this field is not a compile-time constant: other
      // classes read it at run time and do not copy the value.
      coordinatorLayoutStyle = 2130968979;
   }
}
