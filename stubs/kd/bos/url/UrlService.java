/* Stand-in for the platform's url service: the address a browser downloads a stored file from. */
package kd.bos.url;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class UrlService {
    public static String getAttachmentDownloadUrl(String url) {
        return "attachment/download.do?path=" + URLEncoder.encode(url, StandardCharsets.UTF_8);
    }
}
