/*
 * Holds int resource ids as literal constants in two nested classes: CoreDrawable with thirteen
 * drawable ids and CoreStrings with two string ids. None is read from R, so each value is fixed
 * where it is written and copied at compile time into any class that uses it. Some of the same
 * names also appear in DecorationResources.DecorationDrawable, so editing a value here means
 * checking that class too.
 */
package cat.face.core;

public final class CoreResources {
	// -----------------------------------------------------------------------
	// --------------------------- start of 'drawable' -----------------------
	// -----------------------------------------------------------------------
	public static final class CoreDrawable {
		/**
		 * Values equal CameraResources.Drawable's fields of the same names.
		 */
		public static final int notification_action_background = 2131230954;

		public static final int notification_bg = 2131230955;

		/**
		 * DecorationDrawable repeats this literal, and also those of notification_bg_low_normal
		 * and notification_bg_low_pressed, while it reads its other notification names from R.
		 */
		public static final int notification_bg_low = 2131230956;

		public static final int notification_bg_low_normal = 2131230957;

		public static final int notification_bg_low_pressed = 2131230958;

		public static final int notification_bg_normal = 2131230959;

		public static final int notification_bg_normal_pressed = 2131230960;

		public static final int notification_icon_background = 2131230961;

		public static final int notification_template_icon_bg = 2131230962;

		public static final int notification_template_icon_low_bg = 2131230963;

		public static final int notification_tile_bg = 2131230964;

		public static final int notify_panel_notification_icon_bg = 2131230965;

		public static final int transparent = 2131230977;
	}
	// ----------------------------------------------------------------------
	// --------------------------- end of 'drawable' ------------------------
	// ----------------------------------------------------------------------

	// ---------------------------------------------------------------------
	// --------------------------- start of 'string' -----------------------
	// ---------------------------------------------------------------------
	public static final class CoreStrings {
		/**
		 * Neither string id has a counterpart in the other resource classes.
		 */
		public static final int loading = 2131624143;

		public static final int status_bar_notification_info_overflow = 2131624201;
	}
    // ---------------------------------------------------------------------
    // --------------------------- end of 'string' ---------------------------
    // ---------------------------------------------------------------------
}
