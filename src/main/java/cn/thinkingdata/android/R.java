package cn.thinkingdata.android;

public final class R {
    private R() {}

    public static final class id {
        public static final int thinking_analytics_tag_view_id = 0x7f090327;
        public static final int thinking_analytics_tag_view_onclick_timestamp = 0x7f090329;
        public static final int thinking_analytics_tag_view_value = 0x7f09032b;
        public static final int thinking_analytics_tag_view_ignored = 0x7f090328;
        public static final int thinking_analytics_tag_view_fragment_name = 0x7f090326;
        public static final int thinking_analytics_tag_view_properties = 0x7f09032a;

        private id() {}
    }
    public static final class string {
        /**
 * The name of your application
 */
        public static final int app_name=0x7f0f002a;

        private string() {}
    }
}
