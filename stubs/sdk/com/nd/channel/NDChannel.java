// Stand-in for the 91 (NetDragon) channel-report SDK's NDChannel (com.nd.channel): keeps the channel id and answers success.
package com.nd.channel;

import android.content.Context;

public class NDChannel {
	public static final int RESP_SUCCESS = 0;
	/** The last channel id reported, or 0. */
	public static int uploadedChannelId;

	public interface NdChannelCallbackListener {
		void callback(int respCode);
	}

	public static void ndUploadChannelId(int channelId, Context context, NdChannelCallbackListener listener) {
		uploadedChannelId = channelId;
		listener.callback(RESP_SUCCESS);
	}
}
