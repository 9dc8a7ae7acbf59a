// Stand-in for the Huawei HMS push agent, which no registry serves.
package com.huawei.android.hms.agent.push.handler;

public interface GetTokenHandler {
    void onResult(int rtnCode);
}
