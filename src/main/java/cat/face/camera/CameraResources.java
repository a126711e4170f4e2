/*
 * Holds int resource ids as static final fields in three nested classes: Layout, Id and Drawable.
 * Most fields are integer literals, but the btn_ and fl_ ids and the two focus_ drawables take
 * their values from R. A literal initializer makes the field a compile-time constant, which Java
 * copies into each class that reads it, so it stays fixed even if R changes. The notification and
 * transparent drawables carry the same literals as CoreResources.CoreDrawable, so changing one
 * side alone makes the classes disagree.
 */
package cat.face.camera;

public final class CameraResources {
	// ------------------------------------------------------------------------
	// --------------------------- start of 'layout' --------------------------
	// ------------------------------------------------------------------------
	public static final class Layout {

		/**
		 * Stands apart from the notification layouts below, whose literals run one apart from
		 * notification_action to notification_template_part_time.
		 */
		public static final int activity_camera_test = 2131427355;

		public static final int notification_action = 2131427416;

		public static final int notification_action_tombstone = 2131427417;

		public static final int notification_media_action = 2131427418;

		public static final int notification_media_cancel_action = 2131427419;

		public static final int notification_template_big_media = 2131427420;

		public static final int notification_template_big_media_custom = 2131427421;

		public static final int notification_template_big_media_narrow = 2131427422;

		public static final int notification_template_big_media_narrow_custom = 2131427423;

		public static final int notification_template_custom_big = 2131427424;

		public static final int notification_template_icon_group = 2131427425;

		public static final int notification_template_lines_media = 2131427426;

		public static final int notification_template_media = 2131427427;

		public static final int notification_template_media_custom = 2131427428;

		public static final int notification_template_part_chronometer = 2131427429;

		public static final int notification_template_part_time = 2131427430;

	}

	// ----------------------------------------------------------------------
	// --------------------------- end of 'layout' --------------------------
	// ----------------------------------------------------------------------

	// ---------------------------------------------------------------------
	// --------------------------- start of 'id' --------------------------
	// ---------------------------------------------------------------------
	public static final class Id {
		/**
		 * Field names run in alphabetical order and the literal values rise with them, so no value
		 * appears twice in this class.
		 */
		public static final int action0 = 2131296263;

		public static final int action_container = 2131296271;

		public static final int action_divider = 2131296273;

		public static final int action_image = 2131296274;

		public static final int action_text = 2131296280;

		public static final int actions = 2131296281;

		public static final int async = 2131296289;

		public static final int blocking = 2131296295;

		/**
		 * One of five ids set from R rather than a literal, together with btn_flash,
		 * btn_take_photo, fl_camera_container and fl_result_container; the literal ids around them
		 * do not follow R.
		 */
		public static final int btn_change_camera = R.id.btn_change_camera;

		public static final int btn_flash = R.id.btn_flash;

		public static final int btn_take_photo = R.id.btn_take_photo;

		/**
		 * Resumes the literal ids after the three btn_ entries, still higher than blocking above,
		 * so the rising order holds.
		 */
		public static final int cancel_action = 2131296317;

		public static final int chronometer = 2131296328;

		public static final int end_padder = 2131296401;

		public static final int fl_camera_container = R.id.fl_camera_container;

		public static final int fl_result_container = R.id.fl_result_container;

		public static final int forever = 2131296445;

		public static final int icon = 2131296449;

		public static final int icon_group = 2131296450;

		public static final int info = 2131296457;

		public static final int italic = 2131296459;

		public static final int line1 = 2131296487;

		public static final int line3 = 2131296488;

		public static final int media_actions = 2131296497;

		public static final int normal = 2131296506;

		public static final int notification_background = 2131296507;

		public static final int notification_main_column = 2131296508;

		public static final int notification_main_column_container = 2131296509;

		public static final int right_icon = 2131296534;

		public static final int right_side = 2131296535;

		public static final int status_bar_latest_event_content = 2131296585;

		public static final int tag_transition_group = 2131296595;

		public static final int text = 2131296596;

		public static final int text2 = 2131296597;

		public static final int time = 2131296603;

		public static final int title = 2131296604;

	}

	// ------------------------------------------------------------------------
	// --------------------------- end of 'id' ---------------------------
	// ------------------------------------------------------------------------

	// -----------------------------------------------------------------------
	// --------------------------- start of 'drawable' --------------------------
	// -----------------------------------------------------------------------
	public static final class Drawable {

		/**
		 * focus_in_circle and focus_out_circle are the only drawables in this class set from R;
		 * the rest are literals.
		 */
		public static final int focus_in_circle = R.drawable.focus_in_circle;

		public static final int focus_out_circle = R.drawable.focus_out_circle;

		/**
		 * From here through notify_panel_notification_icon_bg the literals run one apart and match
		 * CoreResources.CoreDrawable field for field.
		 */
		public static final int notification_action_background = 2131230954;

		public static final int notification_bg = 2131230955;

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

		/**
		 * Carries the same literal as CoreDrawable.transparent and DecorationDrawable.transparent,
		 * and sits outside the consecutive run above.
		 */
		public static final int transparent = 2131230977;

	}

	// ----------------------------------------------------------------------
	// --------------------------- end of 'drawable'
	// --------------------------
	// ----------------------------------------------------------------------
}
