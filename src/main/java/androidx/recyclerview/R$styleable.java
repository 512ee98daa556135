/*
 * Declares generated styleable attribute arrays and the index constants into the RecyclerView
 * array; every field is public static and not final, so any code could reassign it at run time.
 */
package androidx.recyclerview;

public abstract class R$styleable {
    public static int RecyclerView_android_clipToPadding = 1;
    public static int RecyclerView_android_descendantFocusability = 2;
    /**
     * Has no initializer, so it takes the int default 0, the first slot of the RecyclerView array;
     * the other indices run 1 to 11 across its twelve entries.
     */
    public static int RecyclerView_android_orientation;
    public static int RecyclerView_fastScrollEnabled = 3;
    public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
    public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
    public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
    public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
    public static int RecyclerView_layoutManager = 8;
    public static int RecyclerView_reverseLayout = 9;
    public static int RecyclerView_spanCount = 10;
    public static int RecyclerView_stackFromEnd = 11;
    /**
     * This array and the three after it have no index constants in this class; each only lists
     * attribute ids.
     */
    public static int[] ColorStateListItem = {16843173, 16843551, 16844359, 2130968620, 2130969065};
    public static int[] FontFamily = {2130968971, 2130968972, 2130968973, 2130968974, 2130968975, 2130968976, 2130968977, 2130968978};
    public static int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, 2130968969, 2130968979, 2130968980, 2130968981, 2130969550};
    public static int[] GradientColor = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
    public static int[] GradientColorItem = {16843173, 16844052};
    /**
     * Twelve entries, matching indices 0 through 11, so RecyclerView_stackFromEnd at 11 reads the
     * last entry.
     */
    public static int[] RecyclerView = {16842948, 16842987, 16842993, 2130968943, 2130968944, 2130968945, 2130968946, 2130968947, 2130969073, 2130969327, 2130969370, 2130969381};
}
