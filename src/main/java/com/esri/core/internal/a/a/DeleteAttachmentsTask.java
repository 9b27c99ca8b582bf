/*
 * Deletes attachments of one feature. The object id goes into the path and the parameters'
 * attachment ids into the query, and the answer's deleteAttachmentResults array is read with the
 * same helper that reads applyEdits answers.
 */
package com.esri.core.internal.a.a;

import com.esri.core.internal.http.request.JsonRequest;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.FeatureEditResult;

/**
 * Deletes attachments of a feature ({url}/{objectId}/deleteAttachments).
 */
public class DeleteAttachmentsTask extends ServiceTask<FeatureEditResult[]> {
	private static final long serialVersionUID = 1L;

	public DeleteAttachmentsTask(AttachmentParameters params, String url, UserCredentials credentials, TaskListener<FeatureEditResult[]> listener) {
		super(params, url, credentials, listener);
	}

	@Override
	public FeatureEditResult[] execute() throws Exception {
		// If no attachment ids were set, the request carries only f=json and any token. A missing
		// result key gives an empty array.
		return ApplyEditsTask.results(JsonUtils.parseNode(JsonRequest.execute(serviceUrl + "/" + ((AttachmentParameters) parameters).objectId
				+ "/deleteAttachments", parameters.getParameters(), createSecurityHandler())),
				"deleteAttachmentResults");
	}
}
