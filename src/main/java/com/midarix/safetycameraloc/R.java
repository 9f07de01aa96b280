package com.midarix.safetycameraloc;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
        public static final int iconred=0x7f020001;
    }
    public static final class id {
        public static final int butalert=0x7f070004;
        public static final int butcheckdb=0x7f070005;
        public static final int butok=0x7f070000;
        public static final int butstart=0x7f070001;
        public static final int butstop=0x7f070002;
        public static final int butview=0x7f070003;
    }
    public static final class layout {
        public static final int init=0x7f030000;
        public static final int main=0x7f030001;
    }
    public static final class raw {
        public static final int beep1a=0x7f050000;
        public static final int gardagosafecameras=0x7f050001;
        public static final int scales=0x7f050002;
        public static final int siren1a=0x7f050003;
    }
    public static final class string {
        public static final int alert=0x7f060008;
        public static final int alerttext=0x7f060037;
        public static final int alerttickertext=0x7f060035;
        public static final int alerttitle=0x7f060036;
        public static final int app_name=0x7f060000;
        public static final int cancel=0x7f06003b;
        public static final int checkdb=0x7f060009;
        public static final int createdb=0x7f060012;
        public static final int createserv=0x7f060022;
        public static final int creatingdb=0x7f06002e;
        public static final int dbcomplete=0x7f06001a;
        public static final int dbdone=0x7f06001c;
        public static final int dbfail=0x7f060019;
        public static final int dbsuccess=0x7f060018;
        public static final int errorkml=0x7f06002f;
        public static final int errormedia=0x7f060038;
        public static final int failbinddb=0x7f060010;
        public static final int gpsdisabled=0x7f060039;
        public static final int gpsenable=0x7f06003a;
        public static final int gpsrequired=0x7f06003c;
        public static final int gtgetdataset=0x7f06001d;
        public static final int gtpohseeddb=0x7f060020;
        public static final int gtpohsp=0x7f06001f;
        public static final int gtsetpm=0x7f06001e;
        public static final int hello=0x7f060001;
        public static final int installinfo=0x7f060002;
        public static final int installinfo2=0x7f060003;
        public static final int latitude=0x7f060034;
        public static final int latrange=0x7f060031;
        public static final int loadlocns=0x7f06002d;
        public static final int longitude=0x7f060033;
        public static final int longrange=0x7f060030;
        public static final int notifytickertext=0x7f06002a;
        public static final int numcoords=0x7f060032;
        public static final int ok=0x7f06000b;
        public static final int oopsdberror=0x7f060017;
        public static final int pdtext=0x7f06000d;
        public static final int pdtitle=0x7f06000c;
        public static final int pref=0x7f060006;
        public static final int prefsummary=0x7f06000f;
        public static final int preftitle=0x7f06000e;
        public static final int retnservobj=0x7f060028;
        public static final int safcamloc_sc=0x7f060013;
        public static final int safcamlocser_lb=0x7f060027;
        public static final int safcamlocser_ob=0x7f060026;
        public static final int safcamlocser_oc=0x7f060021;
        public static final int servbind=0x7f060025;
        public static final int servconn=0x7f060014;
        public static final int servcreated=0x7f060023;
        public static final int servdestroy=0x7f060029;
        public static final int servdisconn=0x7f060015;
        public static final int servnormal=0x7f06002b;
        public static final int servsetupdb=0x7f06001b;
        public static final int servstarted=0x7f060024;
        public static final int start=0x7f060004;
        public static final int stop=0x7f060005;
        public static final int unbinding=0x7f060016;
        public static final int useexistdb=0x7f06002c;
        public static final int useexistingdb=0x7f060011;
        public static final int view=0x7f060007;
        public static final int welcome=0x7f06000a;
    }
    public static final class xml {
        public static final int camcoords=0x7f040000;
        public static final int preferences=0x7f040001;
    }
}
