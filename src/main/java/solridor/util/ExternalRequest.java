package solridor.util;

import java.util.Map;

/**
 * A call to a public service outside the backend, such as Hacienda's API: a full URL, a path and
 * query parameters.
 */
public class ExternalRequest extends Request {

    public void setTarget(String url, String path) {
        setWebTarget(new Request(url, true).getWebTarget().path(path));
    }

    public void addQueryParams(Map<String, Object> params) {
        for (Map.Entry<String, Object> param : params.entrySet()) {
            setWebTarget(getWebTarget().queryParam(param.getKey(), param.getValue()));
        }
    }
}
