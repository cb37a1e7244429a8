/**
 * Declares the valrenia module, which needs the JDK HTTP client and org.json.
 */
module valrenia {
    requires java.net.http;
    requires org.json;
}
