// Stand-in for the OZ report viewer SDK's text box command type (the SDK cannot be had).
package oz.api;

public class OZRTextBoxCmd {
}
