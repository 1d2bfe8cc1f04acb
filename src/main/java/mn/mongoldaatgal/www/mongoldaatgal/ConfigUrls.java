package mn.mongoldaatgal.www.mongoldaatgal;

public class ConfigUrls {

    /**
     * The system property "mongoldaatgal.server" (e.g. http://127.0.0.1:8082) is the setting that
     * points every server address below at another host; without it the given addresses stand.
     */
    private static String server(String url) {
        String server = System.getProperty("mongoldaatgal.server");
        return server == null ? url : url.replaceFirst("^https?://[^/]+", server);
    }

    /**
     * A tel: URI, meant to be used with a dial intent.
     */
    public static String phoneuri = "tel:00000000";

    //get all products
    public static String producturl = server("https://www.insurer.example/mobile/getproducts");
    //get all branches
    public static String branchesurl = server("https://www.insurer.example/mobile/getbranches");
    //get all branch addresses
    public static String branchlist = server("https://www.insurer.example/mobile/getbranchaddressess");
    //image base urls
    public static String fileurl = server("https://www.insurer.example/uploads/imgs/");
    /**
     * Base URLs end with a slash, so callers append a bare file name.
     */
    public static String buildurl = server("https://www.insurer.example/uploads/banchimgs/");

    //SOAP service settings
    //1 - Namespace
    public static final String NAMESPACE = "http://tempuri.org/";
    //2 - Server URL
    public static final String URL = server("https://mobile.insurer.example:8082/mdma.asmx");
    //3 - Method name
    public static final String METHOD_NAME = "Call";
    //4 - SOAP action: namespace + method name.
    public static final String SOAP_ACTION = "http://tempuri.org/Call";

}
