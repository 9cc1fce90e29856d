package alrato.com.toolbar;

 /**
  * A field not given stays at its default: title null, icon 0.
  */
 public class ToolBarMenu {

     public String title;
     public int icon;

     /**
      * menu 可以只有文本 也可以只有图片
      *
      * @param title title
      */
     public ToolBarMenu(String title) {
         this.title = title;
     }

     public ToolBarMenu(int icon) {
         this.icon = icon;
     }

     /**
      * menu 可以只有文本 也可以只有图片
      *
      * @param title title
      * @param icon  icon
      */
     public ToolBarMenu(String title, int icon) {
         this.title = title;
         this.icon = icon;
     }
 }
