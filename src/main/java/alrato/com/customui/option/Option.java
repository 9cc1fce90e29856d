package alrato.com.customui.option;

/**
 * Holds one option label, shown as row text by OptionAdapter.
 */
public class Option {
    public String src;

    public Option(String src){
        this.src = src;
    }
}
