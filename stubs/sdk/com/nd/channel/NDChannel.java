// Stand-in for the 91 (NetDragon) channel-report SDK's NDChannel (com.nd.channel): answers success.
package com.nd.channel;

import android.content.Context;

public class NDChannel {
	public static final int RESP_SUCCESS = 0;

	public interface NdChannelCallbackListener {
		void callback(int respCode);
	}

	public static void ndUploadChannelId(int channelId, Context context, NdChannelCallbackListener listener) {
		listener.callback(RESP_SUCCESS);
	}
}
