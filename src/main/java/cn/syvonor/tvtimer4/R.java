package cn.syvonor.tvtimer4;

public final class R {

    private R() {
    }

    public static final class layout {
        public static int activity_main = 0x7f040000;

        private layout() {
        }
    }

    public static final class id {
        public static int board = 0x7f030000;
        public static int pairCode = 0x7f030001;
        public static int pairHint = 0x7f030002;
        public static int pairPane = 0x7f030003;
        public static int pairRecover = 0x7f030004;

        private id() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f060000;

        private string() {
        }
    }

    public static final class drawable {
        public static int btn_gold = 0x7f020000;
        public static int ic_launcher = 0x7f020001;

        private drawable() {
        }
    }

    public static final class raw {
        public static int disdis = 0x7f050000;
        public static int disdis123 = 0x7f050001;
        public static int mz = 0x7f050002;
        public static int n0 = 0x7f050003;
        public static int n1 = 0x7f050004;
        public static int n2 = 0x7f050005;
        public static int n3 = 0x7f050006;
        public static int n4 = 0x7f050007;
        public static int n5 = 0x7f050008;
        public static int n6 = 0x7f050009;
        public static int n7 = 0x7f05000a;
        public static int n8 = 0x7f05000b;
        public static int n9 = 0x7f05000c;
        public static int n_bai = 0x7f05000d;
        public static int n_liang = 0x7f05000e;
        public static int n_qian = 0x7f05000f;
        public static int n_shi = 0x7f050010;
        public static int n_wan = 0x7f050011;
        public static int v_ante = 0x7f050012;
        public static int v_bb = 0x7f050013;
        public static int v_di = 0x7f050014;
        public static int v_end = 0x7f050015;
        public static int v_fen = 0x7f050016;
        public static int v_jibie = 0x7f050017;
        public static int v_nextlv = 0x7f050018;
        public static int v_now = 0x7f050019;
        public static int v_rest = 0x7f05001a;
        public static int v_sb = 0x7f05001b;

        private raw() {
        }
    }

    public static final class color {
        public static int bg = 0x7f010000;
        public static int gold = 0x7f010001;
        public static int muted = 0x7f010002;
        public static int text = 0x7f010003;

        private color() {
        }
    }
}
