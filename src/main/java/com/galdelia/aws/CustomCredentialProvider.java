package com.galdelia.aws;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.BasicSessionCredentials;

/**
 * Gives the session credentials of the current activation to the AWS clients.
 */
public class CustomCredentialProvider implements AWSCredentialsProvider {

	@Override
	public AWSCredentials getCredentials() {
		Activation activation = Activation.getInstance();
		return new BasicSessionCredentials(activation.aws_access_key_id,
				activation.aws_secret_access_key, activation.aws_session_token);
	}

	@Override
	public void refresh() {
	}
}
