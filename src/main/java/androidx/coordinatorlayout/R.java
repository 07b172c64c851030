package androidx.coordinatorlayout;

public final class R {
  private R() {  
  }
  
  public static final class attr {
    private attr() {  
    }
    
    public static int coordinatorLayoutStyle = 2130903140;
    
    public static int keylines = 2130903198;
    
    public static int layout_anchor = 2130903202;
    
    public static int layout_anchorGravity = 2130903203;
    
    public static int layout_behavior = 2130903204;
    
    public static int layout_dodgeInsetEdges = 2130903205;
    
    public static int layout_insetEdge = 2130903206;
    
    public static int layout_keyline = 2130903207;
    
    public static int statusBarBackground = 2130903276;
  }
  
  public static final class id {
    private id() {  
    }
    
    public static int bottom = 2131230785;
    
    public static int end = 2131230811;
    
    public static int left = 2131230829;
    
    public static int none = 2131230838;
    
    public static int right = 2131230850;
    
    public static int start = 2131230879;
    
    public static int top = 2131230905;
  }
  
  public static final class style {
    private style() {  
    }
    
    public static int Widget_Support_CoordinatorLayout = 2131624298;
  }
  
  public static final class styleable {
    private styleable() {  
    }
    
    public static int[] CoordinatorLayout = new int[] {2130903198, 2130903276};
    
    public static int[] CoordinatorLayout_Layout = new int[] {16842931, 2130903202, 2130903203, 2130903204, 2130903205, 2130903206, 2130903207};
    
    public static int CoordinatorLayout_Layout_android_layout_gravity = 0;
    
    public static int CoordinatorLayout_Layout_layout_anchor = 1;
    
    public static int CoordinatorLayout_Layout_layout_anchorGravity = 2;
    
    public static int CoordinatorLayout_Layout_layout_behavior = 3;
    
    public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
    
    public static int CoordinatorLayout_Layout_layout_insetEdge = 5;
    
    public static int CoordinatorLayout_Layout_layout_keyline = 6;
    
    public static int CoordinatorLayout_keylines = 0;
    
    public static int CoordinatorLayout_statusBarBackground = 1;
  }
}
