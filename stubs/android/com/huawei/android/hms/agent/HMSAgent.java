// Stand-in for the Huawei HMS push agent, which no registry serves: no connection is made,
// handlers get a failure code.
package com.huawei.android.hms.agent;

import android.app.Application;
import android.content.Context;

import com.huawei.android.hms.agent.common.handler.ConnectHandler;
import com.huawei.android.hms.agent.push.handler.GetTokenHandler;

public class HMSAgent {

    public static boolean init(Application application) {
        return false;
    }

    public static void connect(Context context, ConnectHandler handler) {
        handler.onConnect(-1);
    }

    public static class Push {

        public static void getToken(GetTokenHandler handler) {
            handler.onResult(-1);
        }
    }
}
