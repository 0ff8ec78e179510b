package mti.save.battery.supportpack.resources;

public final class R
{
	public static final class dimen
	{
		public static final int activity_horizontal_margin=0x7f040000;
		public static final int main_default_margin_length=0x7f040001;
		public static final int main_scrollView_stroke_width=0x7f040002;
		public static final int main_scrollview_padding=0x7f040003;
	}
	public static final class drawable
	{
		public static final int app_icon=0x7f020001;
		public static final int battery_icon_01=0x7f020002;
		public static final int battery_icon_02=0x7f020003;
		public static final int battery_icon_03=0x7f020004;
		public static final int battery_icon_04=0x7f020005;
		public static final int header_empty=0x7f020006;
		public static final int notify_icon_small=0x7f020007;
	}
	public static final class id
	{
		public static final int imageView=0x7f070000;
		public static final int webview=0x7f070001;
		public static final int webview_loading_progressbar=0x7f070002;
	}
	public static final class layout
	{
		public static final int activity_auth_web_view=0x7f030000;
	}
	public static final class string
	{
		public static final int app_name=0x7f060000;
	}
	public static final class style
	{
		public static final int AppBaseTheme=0x7f050000;
		public static final int AppTheme=0x7f050002;
		public static final int textview_main_default=0x7f050004;
	}
}
