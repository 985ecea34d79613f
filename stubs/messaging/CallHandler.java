// Stand-in for Flutter's MethodChannel.MethodCallHandler.
package messaging;

import common.ChannelCall;
import results.CallResult;

public interface CallHandler {
    /**
     * Unlike Flutter's onMethodCall, onCall may throw checked exceptions.
     */
    void onCall(ChannelCall call, CallResult result) throws Exception;
}
