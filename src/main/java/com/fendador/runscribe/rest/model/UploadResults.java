/*
 * Holds a batch of UploadResult entries in a list initialized to an empty ArrayList at
 * construction.
 */
package com.fendador.runscribe.rest.model;

import java.util.ArrayList;
import java.util.List;

public class UploadResults extends ApiResult {

    public List<UploadResult> uploads = new ArrayList<>();
}
