/* Stand-in for the platform's file service extension: a stored file's path from its (encoded) url. */
package kd.bos.fileservice.extension;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class FileServiceExt {
    public String getRealPath(String url) {
        return URLDecoder.decode(url, StandardCharsets.UTF_8);
    }
}
