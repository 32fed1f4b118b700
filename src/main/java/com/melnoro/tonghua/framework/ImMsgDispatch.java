package com.melnoro.tonghua.framework;

import android.os.Bundle;
import android.os.Message;

/**
 * An observer of UIMsgHandler: gets every message sent through it, on the main thread.
 */
public interface ImMsgDispatch {

	public abstract Bundle handleImMsg(Message msg);
}
