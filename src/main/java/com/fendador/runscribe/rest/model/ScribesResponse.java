/*
 * Lists the devices under scribes; toString labels itself ApiResult and leaves out message.
 */
package com.fendador.runscribe.rest.model;

import java.util.List;

public class ScribesResponse extends ApiResult {
    public List<ServerDevice> scribes;

    @Override
    public String toString() {
        return "ApiResult{" +
                "success=" + success +
                ", scribes='" + scribes + '\'' +
                '}';
    }
}
