// Stand-in for the speech recognition SDK (com.tencent.aai, not served here); see AAIClient.
package com.tencent.aai.auth;

public abstract class AbsCredentialProvider {
}
