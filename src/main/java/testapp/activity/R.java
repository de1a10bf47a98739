package testapp.activity;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class array {
        public static final int urllist=0x7f0d0000;
    }
    public static final class dimen {
        public static final int padding_large=0x7f09001e;
        public static final int padding_medium=0x7f09001d;
        public static final int padding_small=0x7f09001c;
    }
    public static final class drawable {
        public static final int default_image=0x7f0200a1;
        public static final int ic_action_search=0x7f0200a5;
        public static final int icon=0x7f0200aa;
        public static final int watermark=0x7f020219;
    }
    public static final class id {
        public static final int button1=0x7f0a0033;
        public static final int gallery=0x7f0a0065;
        public static final int image=0x7f0a0038;
        public static final int imageView1=0x7f0a0034;
        public static final int listView=0x7f0a0066;
        public static final int menu_settings=0x7f0a00db;
        public static final int progressBar1=0x7f0a0035;
        public static final int textView1=0x7f0a0036;
        public static final int url=0x7f0a0064;
    }
    public static final class layout {
        public static final int activity_progressive_image_loading=0x7f030017;
        public static final int listitem=0x7f030022;
        public static final int main=0x7f030023;
    }
    public static final class menu {
        public static final int activity_progressive_image_loading=0x7f0e0000;
    }
    public static final class string {
        /** Application name 
         */
        public static final int app_name=0x7f0700c7;
        public static final int hello=0x7f0700c6;
        public static final int hello_world=0x7f0700c8;
        public static final int menu_settings=0x7f0700c9;
        public static final int title_activity_progressive_image_loading=0x7f0700ca;
    }
}
