/*
 * Declares int identifiers under style names as public constants in an abstract class.
 */
package resources;

public abstract class StyleIds {
   public static final int TextAppearance_Compat_Notification = 2131952084;
   public static final int TextAppearance_Compat_Notification_Info = 2131952085;
   public static final int TextAppearance_Compat_Notification_Line2 = 2131952087;
   public static final int TextAppearance_Compat_Notification_Time = 2131952090;
   public static final int TextAppearance_Compat_Notification_Title = 2131952092;
   public static final int Widget_Compat_NotificationActionContainer = 2131952458;
   public static final int Widget_Compat_NotificationActionText = 2131952459;
   public static final int Widget_Support_CoordinatorLayout;

   static {
      // Set in the static block, so readers get it at run time rather than as an inlined constant.
      Widget_Support_CoordinatorLayout = 2131952768;
   }
}
