package com.android.volley;

public final class R {

	public static final class string {
		/**
		 * header
		 */
		public static final int drop_down_list_header_default_text     = 	0x7f06008c;
		public static final int drop_down_list_header_loading_text     = 	0x7f06008f;
		public static final int drop_down_list_header_pull_text        = 	0x7f06008d;
		public static final int drop_down_list_header_release_text     = 	0x7f06008e;
		/**
		 * footer
		 */
		public static final int drop_down_list_footer_default_text     = 	0x7f060090;
		public static final int drop_down_list_footer_loading_text     = 	0x7f060091;
		public static final int drop_down_list_footer_no_more_text     = 	0x7f060092;
	}
	
	public static final class style {
		public static final int AppBaseTheme              = 0x7f0c000b;
		public static final int AppTheme                  = 0x7f0c000c;
	}
}
