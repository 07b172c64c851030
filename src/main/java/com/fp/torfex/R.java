package com.fp.torfex;

public final class R {
  private R() {  
  }
  
  public static final class drawable {
    private drawable() {  
    }
    
    public static int icon = 2131165279;
    
    public static int launch = 2131165281;
  }
  
  public static final class mipmap {
    private mipmap() {  
    }
    
    public static int ic_launcher = 2131492864;
  }
  
  public static final class string {
    private string() {  
    }
    
    public static int app_name = 2131558428;
    
    public static int custom_url_scheme = 2131558437;
    
    public static int package_name = 2131558442;
    
    public static int title_activity_main = 2131558445;
  }
  
  public static final class style {
    private style() {  
    }
    
    public static int AppTheme = 2131623941;
    
    public static int AppTheme_NoActionBar = 2131623942;
  }
  
  public static final class xml {
    private xml() {  
    }
    
    public static int config = 2131755008;
    
    public static int file_paths = 2131755009;
  }
}
