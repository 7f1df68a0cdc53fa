package com.pelriria.xztv;

public final class R {
    public static final class layout {
        public static final int activity_main = 0x7f060000;
        public static final int item_channel = 0x7f060001;
    }
    public static final class id {
        public static final int root=0x7f05001c,overlayLayer=0x7f05001a,playerBox=0x7f05001b,surface=0x7f050026;
        public static final int loadingBox=0x7f050014,loadingText=0x7f050015;
        public static final int topBar=0x7f050028,brandText=0x7f050000,timeText=0x7f050027,modeBadge=0x7f050017,speedText=0x7f050021,statusBtn=0x7f050022,statusPanel=0x7f050024,statusTitle=0x7f050025,statusMsg=0x7f050023;
        public static final int osdText=0x7f050019;
        public static final int controlBar=0x7f05000c,btnChannels=0x7f050001,btnEpg=0x7f050002,btnLines=0x7f050003,btnPrev=0x7f050005,btnNext=0x7f050004,btnSettings=0x7f050006;
        public static final int drawer=0x7f05000d,channelList=0x7f05000b;
        public static final int settingsPanel=0x7f05001e,settingsScroll=0x7f050020,groupChips=0x7f050013,settingsRows=0x7f05001f,chLogo=0x7f050008,logoImg=0x7f050016,chNumber=0x7f05000a,chName=0x7f050009,chLines=0x7f050007,settingsBtn=0x7f05001d;
        public static final int epgBar=0x7f05000e,epgTitle=0x7f050012,epgNow=0x7f050011,epgNext=0x7f050010,nowText=0x7f050018,epgLine=0x7f05000f;
    }
    public static final class drawable {
        public static final int bg_card=0x7f040004,bg_panel=0x7f040014,bg_osd=0x7f040013,bg_chip=0x7f040005,bg_menu=0x7f040012,bg_dialog=0x7f04000b,bg_epgbar=0x7f04000d,bg_logo=0x7f040011,bg_chip_sel=0x7f04000a,bg_input=0x7f04000e,bg_btn_primary=0x7f040003,bg_btn_ghost=0x7f040002,bg_dot=0x7f04000c,bg_chip_blue=0x7f040006,bg_chip_blue_dark=0x7f040007,bg_chip_blue_focus=0x7f040008,bg_chip_blue_press=0x7f040009,bg_item_focus=0x7f04000f,bg_item_sel=0x7f040010,bg_badge=0x7f040000,bg_badge_on=0x7f040001,tv_banner=0x7f04001a;
        public static final int selector_item=0x7f040018,selector_chip=0x7f040016,selector_btn_blue=0x7f040015,selector_group=0x7f040017,selector_player_btn=0x7f040019;
    }
    public static final class color {
        public static final int bg=0x7f020000,panel=0x7f02000b,panel_bg=0x7f02000c,card=0x7f020004,line=0x7f020008,line2=0x7f020009,text=0x7f02000f,text2=0x7f020010,text3=0x7f020011,blue=0x7f020001,blue_dark=0x7f020002,blue_soft=0x7f020003,dim=0x7f020006,soft_sel=0x7f02000e,group_text=0x7f020007,chip_text=0x7f020005,osd_bg=0x7f02000a,scrim=0x7f02000d,white=0x7f020013,transparent=0x7f020012;
    }
    public static final class dimen {
        public static final int page_pad=0x7f030001,card_radius=0x7f030000;
    }
    public static final class mipmap {
        public static final int ic_launcher=0x7f070000;
    }
    public static final class string {
        public static final int app_name=0x7f080000;
    }
    public static final class style {
        public static final int AppTheme=0x7f090000,DialogTheme=0x7f090001,PlayerBtn=0x7f090002;
    }
    public static final class xml {
        public static final int data_extraction_rules=0x7f0a0001,backup_rules=0x7f0a0000;
    }
    public static final class bool {
        public static final int tv_layout=0x7f010000;
    }
}
