/*
 * Service task that uploads one file as a feature attachment and reads the server's reply into a
 * FeatureEditResult.
 */
package com.esri.core.internal.a.a;

import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.FeatureEditResult;

/**
 * Adds a file to a feature's attachments ({url}/{objectId}/addAttachment, multipart).
 */
public class AddAttachmentTask extends ServiceTask<FeatureEditResult> {
	private static final long serialVersionUID = 1L;

	public AddAttachmentTask(AttachmentParameters params, String url, UserCredentials credentials, TaskListener<FeatureEditResult> listener) {
		super(params, url, credentials, listener);
	}

	@Override
	public FeatureEditResult execute() throws Exception {
		// The constructor accepts only AttachmentParameters, which this cast restores.
		AttachmentParameters p = (AttachmentParameters) parameters;
		// Object id 12 posts to {serviceUrl}/12/addAttachment with the file in the attachment
		// field, and only the reply's addAttachmentResult member is read.
		return FeatureEditResult.fromJson(com.esri.core.internal.b.a.RawRequest.postFile(serviceUrl + "/" + p.objectId
				+ "/addAttachment", "attachment", p.file, p.mimeType, createSecurityHandler())
				.path("addAttachmentResult"));
	}
}
