/*
 * Queues outgoing messages and drives their delivery through a single worker thread, with retry
 * and timeout. addMessage records a message in allMessage, arms a timeout on the Handler and
 * offers the message to a priority queue. The worker takes messages, writes them to
 * ConnectionClient, moves written ones into sendHistory and flushes the connection. SendSuccess
 * and SendFailed events and the timeout callbacks remove entries from both maps and report results
 * through QueueMessageDispatch. getInstance must run before any of this, because it registers the
 * EventBus subscriber and starts the worker loop.
 */
package com.zaltanix.ship.communication.queue;

import android.os.Handler;

import com.zaltanix.ship.application.MyApplication;
import com.zaltanix.ship.communication.connection.ConnectionClient;
import com.zaltanix.ship.communication.connection.ThreadPoolUtil;
import com.zaltanix.ship.communication.connection.WriteDataStatus;
import com.zaltanix.ship.model.communication.QueueMessage;
import com.zaltanix.ship.model.communication.QueueMessageResp;
import com.zaltanix.ship.model.websocket.sendstatus.SendFailed;
import com.zaltanix.ship.model.websocket.sendstatus.SendSuccess;
import com.zaltanix.ship.util.AndroidUtil;
import com.zaltanix.ship.util.DateUtil;
import com.zaltanix.ship.util.NetWorkUtil;
import com.zaltanix.ship.util.log.LogUtil;

import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 待发送消息队列
 */
public class SendMessageQueue {

    private static final String TAG = "SendMessageQueue";

    private static volatile SendMessageQueue queue;

    /**
     * A single thread means writes to the connection happen one at a time, in queue order.
     */
    private static ThreadPoolExecutor executor = ThreadPoolUtil.newNamedThreadPool(1,1,"thread-messagequeue-%d");

    //消息超时时间,毫秒
    private static final long TIME_OUT = TimeUnit.SECONDS.toMillis(180);

    //失败后重发延迟时间
    private static final long FAILED_RESEND_DELAY = TimeUnit.SECONDS.toMillis(2);

    //已发送数据队列
    private static Map<String, QueueMessage> sendHistory = new ConcurrentHashMap<>(16);

    //所有数据队列
    private static Map<String, QueueMessage> allMessage = new ConcurrentHashMap<>(16);

    /**
     * Orders by higher priorityType first, then by later time first. For example, priority 1 sorts
     * ahead of priority 0, and among equal priorities a message with time 2000 sorts ahead of one
     * with time 1000.
     */
    private static Comparator<QueueMessage> messageComparator = (t0, t1) -> {
        if(t0.getPriorityType() == t1.getPriorityType()){
            return (int)(t1.getTime() - t0.getTime());
        } else {
            return t1.getPriorityType() - t0.getPriorityType();
        }
    };

    //带优先级队列PriorityBlockingQueue作为消息队列
    static PriorityBlockingQueue<QueueMessage> messageQueue = new PriorityBlockingQueue<>(1000, messageComparator);

    /**
     * Retries and timeouts run on the looper of the thread that first called getInstance.
     */
    private Handler handler;

    public static class Type{
        public static final int COMMUNICATION = 0x00;
        public static final int REPORT = 0x01;
        public static final int RECEIPT = 0x02;
    }

    private SendMessageQueue(){
        // new Handler() with no argument binds to the calling thread's Looper and throws if that
        // thread has none, so the first getInstance call must come from a looper thread.
        handler = new Handler();
    }

    /**
     * Counts only messages waiting in the queue; one being written or one held in sendHistory is
     * not included, and getSize reports the same figure.
     */
    public static int getMessageSize(){
        if(messageQueue != null){
            return messageQueue.size();
        } else {
            return 0;
        }
    }

    /**
     * Double-checked locking on the volatile field. The first caller also registers the instance
     * on EventBus and starts the endless send loop, and both steps sit inside the locked null
     * check, so they happen once.
     */
    public static SendMessageQueue getInstance(){
        if (queue == null){
            synchronized (SendMessageQueue.class){
                if (queue == null){
                    LogUtil.addLog(TAG + "-初始化消息队列");
                    queue = new SendMessageQueue();
                    EventBus.getDefault().register(queue);
                    queue.sendMessage();
                }
            }
        }
        return queue;
    }

    public void addMessage(QueueMessage message){
        // Called so that the worker and the subscriptions exist before anything is queued.
        getInstance();
        if (message != null){
            LogUtil.addLog(TAG + "-" +"addMessage");
            final String respStr = message.getRespStr();
            // The message is stored in allMessage before the age check, so an expired message
            // stays tracked there even though it is never queued or timed.
            allMessage.put(message.getRespStr(), message);
            // Remaining time is 180 s minus the message's age. If calLastedTime reports 30000 ms,
            // the timeout fires after 150000 ms; a message already older than 180 s never reaches
            // the queue.
            long delay = TIME_OUT - DateUtil.calLastedTime(message.getTime());
            if (delay < 0){
                return;
            }
            handler.postDelayed(() -> onTimeOut(respStr), delay);
            messageQueue.offer(message);
        }
    }

    /**
     * 发送消息
     */
    private synchronized void sendMessage(){
        // The loop never exits, and take blocks while the queue is empty. Any exception from a
        // write is printed and the loop moves on to the next message.
        executor.execute(() ->{
            while (true){
                try{
                    final QueueMessage message = messageQueue.take();
                    WriteDataStatus status = ConnectionClient.getInstance().writeMessage(message);
                    // A failed write is not recorded in sendHistory. The same message returns to
                    // the queue after 2 s, and its original timeout still applies.
                    if (WriteDataStatus.FAILED == status){
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                messageQueue.offer(message);
                            }
                        },FAILED_RESEND_DELAY);
                        continue;
                    }
                    sendHistory.put(message.getRespStr(),message);
                    // Written data is flushed when the write returns FULL or when nothing else is
                    // waiting, so several queued messages can go out in one send.
                    if (WriteDataStatus.FULL == status || messageQueue.size() == 0){
                        ConnectionClient.getInstance().send();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    //超时后队列处理
    private void onTimeOut(final String respStr){
        // A message that was written but not confirmed within the timeout is handled by its key
        // prefix. Keys starting with "02" are queued again and get a fresh 180 s timer; any other
        // key is dropped and reported as failed.
        if(sendHistory.get(respStr) != null){
            final QueueMessage message = sendHistory.get(respStr);
            sendHistory.remove(respStr);
            if (respStr.startsWith("02")){
                messageQueue.put(message);
                handler.postDelayed(() -> onTimeOut(respStr), TIME_OUT);
            }else {
                allMessage.remove(respStr);
                setMessageFailed(respStr,message.getRespType());
            }
        } else if(respStr.startsWith("01")){
            final QueueMessage message = allMessage.get(respStr);
            if(message != null){
                allMessage.remove(respStr);
                messageQueue.remove(message);
                setMessageFailed(respStr, message.getRespType());
            }
        }
    }

    //标记为发送失败
    private void setMessageFailed(String respStr, int type){
        try {
            // Builds a response with success false, the message's response type and its key, and
            // sends it through the same dispatch path as a real result.
            QueueMessageDispatch.dispatch(new QueueMessageResp(false, type, respStr));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int getSize(){
        return messageQueue.size();
    }

    /**
     * 发送失败
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageFailed(SendFailed result){
        if (!AndroidUtil.isNotEmpty(result.getTag())){
            return;
        }
        for (String respStr : result.getTag()){
            final QueueMessage queueMessage = allMessage.get(respStr);
            if (queueMessage == null){
                continue;
            }
            // With the network up, each tagged message is taken out of sendHistory and requeued
            // after 2 s. With the network down, it is dropped from both maps and reported as
            // failed at once. Tags no longer in allMessage, such as ones already settled by a
            // success or a timeout, are skipped.
            if (NetWorkUtil.isNetworkNormal(MyApplication.getContext())){
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendHistory.remove(queueMessage.getRespStr());
                        messageQueue.put(queueMessage);
                    }
                },FAILED_RESEND_DELAY);
            }else {
                sendHistory.remove(queueMessage.getRespStr());
                allMessage.remove(respStr);
                setMessageFailed(respStr, queueMessage.getRespType());
            }
        }
    }

    /**
     * 发送成功
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageSucceed(SendSuccess result){
        if (!AndroidUtil.isNotEmpty(result.getTag())){
            return;
        }
        // This runs on the main thread. Each key found in allMessage is cleared from both maps
        // before dispatch, so its pending timeout later finds no entry and does nothing.
        for (String respStr : result.getTag()){
            QueueMessage queueMessage = allMessage.get(respStr);
            if (queueMessage == null){
                continue;
            }
            allMessage.remove(respStr);
            sendHistory.remove(respStr);
            QueueMessageDispatch.dispatch(new QueueMessageResp(true, queueMessage.getRespType(), queueMessage.getRespStr()));
        }
    }

}
