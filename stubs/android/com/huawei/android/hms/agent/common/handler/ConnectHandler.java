// Stand-in for the Huawei HMS push agent, which no registry serves.
package com.huawei.android.hms.agent.common.handler;

public interface ConnectHandler {
    void onConnect(int rst);
}
