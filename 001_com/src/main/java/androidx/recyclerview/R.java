package androidx.recyclerview;

public final class R {
    private R() {
    }
    public static final class attr {
        private attr() {
        }
        public static final int fastScrollEnabled = 2130968715;
        public static final int fastScrollHorizontalThumbDrawable = 2130968716;
        public static final int fastScrollHorizontalTrackDrawable = 2130968717;
        public static final int fastScrollVerticalThumbDrawable = 2130968718;
        public static final int fastScrollVerticalTrackDrawable = 2130968719;
        public static final int layoutManager = 2130968758;
        public static final int recyclerViewStyle = 2130968836;
        public static final int reverseLayout = 2130968842;
        public static final int spanCount = 2130968873;
        public static final int stackFromEnd = 2130968879;
    }
    public static final class dimen {
        private dimen() {
        }
        public static final int fastscroll_default_thickness = 2131165309;
        public static final int fastscroll_margin = 2131165310;
        public static final int fastscroll_minimum_range = 2131165311;
        public static final int item_touch_helper_max_drag_scroll_per_frame = 2131165319;
        public static final int item_touch_helper_swipe_escape_max_velocity = 2131165320;
        public static final int item_touch_helper_swipe_escape_velocity = 2131165321;
    }
    public static final class id {
        private id() {
        }
        public static final int item_touch_helper_previous_elevation = 2131361959;
    }
    public static final class styleable {
        private styleable() {
        }
        public static final int[] RecyclerView = {16842948, 16842987, 16842993, 2130968715, 2130968716, 2130968717, 2130968718, 2130968719, 2130968758, 2130968842, 2130968873, 2130968879};
        public static final int RecyclerView_android_clipToPadding = 1;
        public static final int RecyclerView_android_descendantFocusability = 2;
        public static final int RecyclerView_android_orientation = 0;
        public static final int RecyclerView_fastScrollEnabled = 3;
        public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
        public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
        public static final int RecyclerView_fastScrollVerticalThumbDrawable = 6;
        public static final int RecyclerView_fastScrollVerticalTrackDrawable = 7;
        public static final int RecyclerView_layoutManager = 8;
        public static final int RecyclerView_reverseLayout = 9;
        public static final int RecyclerView_spanCount = 10;
        public static final int RecyclerView_stackFromEnd = 11;
    }
}
