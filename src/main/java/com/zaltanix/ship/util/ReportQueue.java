/*
 * Holds outgoing terminal messages in a priority queue and sends them only after the terminal
 * reports it is idle. init creates the single instance, registers it with EventBus and starts a
 * one-thread timer that posts an idle-status query every 7 seconds. The EquipFreeResponse
 * subscriber then drains the queue. It either wraps one message in a MoDataReport, or packs as
 * many head messages as fit under the Mo size limit into a SpliceReport, and posts the result.
 * Adding messages restarts the timer, a send that leaves the queue empty stops it, and stop fails
 * every pending response and drops the instance.
 */
package com.zaltanix.ship.util;

import android.util.Log;

import com.zaltanix.ship.constant.IridiumConstant;
import com.zaltanix.ship.model.ByteMessage;
import com.zaltanix.ship.model.ByteMessageResponse;
import com.zaltanix.ship.model.iridium.mo.control.QueryReport;
import com.zaltanix.ship.model.iridium.mo.data.MoDataReport;
import com.zaltanix.ship.model.iridium.mt.control.EquipFreeResponse;
import com.zaltanix.ship.model.selfreport.SpliceReport;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 终端上行消息队列
 */

public class ReportQueue {
    private static final String TAG = "ReportQueue";

    /***
     * 查询终端空闲状态命令
     */
    private ByteMessage equipFreeMessage = null;

    /***
     * 定时查询终端空闲状态的定时器
     */
    private ScheduledExecutorService service = null;

    /**
     * 消息队列
     */
    private PriorityBlockingQueue<ByteMessage> messageQueue;

    /**
     * 队列最大长度
     */
    public final static int MAX_SIZE = 100;

    /***
     * 队列单次发送的超时时间
     */
    public static final int TIME_OUT = 10 * 60 * 1000;

    /***
     * 查询终端空闲状态时间间隔(秒)
     */
    private final static int CHECK_FREE_INTERVAL = 7;

    /**
     * 队列单例
     */
    private static ReportQueue reportQueue;

    /**
     * Private so that instances come only from init. The 1000 is only an initial capacity for the
     * unbounded PriorityBlockingQueue; the 100-message cap is checked only in addReports and
     * isQueueFree.
     */
    private ReportQueue() {
        this.messageQueue = new PriorityBlockingQueue<>(1000, new Comparator<ByteMessage>() {
            @Override
            public int compare(ByteMessage o1, ByteMessage o2) {
                // Orders by ascending priority, so the smallest priority value is polled first;
                // for example, messages with priorities 3 and 1 leave as 1, then 3.
                return (int) (o1.getPriority() - o2.getPriority());
            }
        });
    }

    /**
     * 初始化
     * 注册EventBus接收终端是否空闲报文
     */
    public static ReportQueue init() {
        // Only the first call builds and registers the instance; later calls return the same one
        // until stop sets it back to null.
        if (reportQueue == null) {
            reportQueue = new ReportQueue();
            // Registration comes before startTimer because the timer posts its first query with no
            // delay, and the reply to it needs a subscriber.
            EventBus.getDefault().register(reportQueue);
            //开始查询终端状态
            reportQueue.startTimer();
        }
        return reportQueue;
    }

    /***
     * 开始定时查询
     */
    private void startTimer() {
        // The null check makes the repeated calls from addReport and addReports harmless while a
        // timer runs; once stopTimer has set the field to null, the next add builds a fresh
        // executor.
        if (this.service == null) {
            this.service = Executors.newSingleThreadScheduledExecutor();
            // The initial delay of 0 queries at once, then every CHECK_FREE_INTERVAL seconds; on
            // this single thread a slow run delays the next one but never overlaps it.
            this.service.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    queryStatus();
                }
            }, 0, CHECK_FREE_INTERVAL, TimeUnit.SECONDS);
        }
    }

    /***
     * 关闭定时器
     */
    public void stopTimer() {
        // Acts on the singleton's executor rather than on this, and sets the field to null so that
        // startTimer can create a new one; queued messages stay in place until some add restarts
        // polling.
        if (reportQueue != null && reportQueue.service != null && !reportQueue.service.isShutdown() && !reportQueue.service.isTerminated()) {
            reportQueue.service.shutdown();
            reportQueue.service = null;
        }
    }

    /***
     * 清空队列，并通知消息发送失败
     */
    public static ReportQueue clear() {
        // Each drained message's responses are marked unsuccessful and posted, so whoever waits on
        // them learns the message will not go out; messages without responses are simply
        // discarded.
        if (reportQueue.messageQueue != null && reportQueue.messageQueue.size() > 0) {
            while (reportQueue.messageQueue.size() > 0) {
                ByteMessage byteMessage = reportQueue.messageQueue.poll();
                if (AndroidUtil.isNotEmpty(byteMessage.getResponseList())) {
                    for (ByteMessageResponse response : byteMessage.getResponseList()) {
                        response.setSuccess(false);
                        EventBus.getDefault().post(response);
                    }
                }
            }
        }
        return reportQueue;
    }

    /***
     * 停止发送消息，清空队列
     */
    public static void stop() {
        // The timer is stopped and the subscriber removed before clearing, so no further queries
        // are posted and no idle replies reach this instance while it is emptied; afterwards
        // isQueueFree returns true and init builds a new instance.
        reportQueue.stopTimer();
        EventBus.getDefault().unregister(reportQueue);
        clear();
        reportQueue.messageQueue = null;
        reportQueue = null;
    }

    /***
     * 发送查询终端状态报文
     */
    private void queryStatus() {
        // Built lazily once and then reused for every poll.
        if (this.equipFreeMessage == null) {
            QueryReport queryReport = new QueryReport(IridiumConstant.MessageMoQueryIEI.IS_EQUIP_FREE);
            this.equipFreeMessage = new ByteMessage(null, GenerateByteUtil.getBytes(queryReport));
        }
        EventBus.getDefault().post(this.equipFreeMessage);
    }

    /**
     * 队列是否能接收更多消息
     */
    public static boolean isQueueFree() {
        // A missing instance or queue counts as free, and a queue holding exactly 100 messages
        // still counts as free.
        return reportQueue == null || reportQueue.messageQueue == null || reportQueue.messageQueue.size() <= MAX_SIZE;
    }

    /**
     * 新消息加入队列
     */
    public synchronized boolean addReport(ByteMessage message) {
        // Restarts polling if an earlier send emptied the queue and stopped the timer; unlike
        // addReports, this method checks no size limit.
        this.startTimer();
        return this.messageQueue.offer(message);
    }

    /**
     * 新消息加入队列
     */
    public synchronized boolean addReports(List<ByteMessage> messages) {
        if (AndroidUtil.isNotEmpty(messages)) {
            startTimer();
            // All-or-nothing: with 95 queued, a batch of 5 is added, while a batch of 6 is
            // rejected with nothing added. A null or empty list also returns false.
            if ((MAX_SIZE - reportQueue.messageQueue.size() >= messages.size())) {
                for (ByteMessage message : messages) {
                    this.messageQueue.offer(message);
                }
                return true;
            }
        }
        return false;
    }

    /***
     * 接收终端状态返回报文
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void isEquipFree(EquipFreeResponse response) {
        // A free value of 0 means idle; any other value leaves the queue untouched until the next
        // poll's reply. This handler runs on an EventBus background thread, not on the timer
        // thread.
        if (response.getFree() == 0) {
            Log.i(TAG, "isEquipFree: 队列空闲");
            sendMessages();
        } else {
            Log.i(TAG, "isEquipFree: 队列繁忙");
        }
    }

    /***
     * 发送消息队列内的信息
     */
    private void sendMessages() {
        // The head message is always taken. Further heads are taken while the queue is non-empty
        // and couldSpliceMessages says the batch plus the next head still fits.
        if (this.messageQueue.size() > 0) {
            List<ByteMessage> messages = new ArrayList<>();
            boolean couldSplice = true;

            while (couldSplice) {
                ByteMessage message = this.messageQueue.poll();
                messages.add(message);
                couldSplice = (this.messageQueue.size() != 0 && couldSpliceMessages(messages, this.messageQueue.peek()));
            }

            //将队列获取到的消息封装成Mo-data报文
            if (messages.size() == 1) {
                // A single message keeps its own object and responses; only its payload is
                // replaced in place by the MoDataReport bytes.
                ByteMessage message = messages.get(0);
                // 封装MoDataReport
                MoDataReport moDataReport = new MoDataReport(message.getPayLoad());
                message.setPayLoad(GenerateByteUtil.getBytes(moDataReport));
                EventBus.getDefault().post(message);
            } else {
                // Payloads are concatenated in polling order and every response is gathered onto
                // one new message, so each original response travels with the combined send. The
                // SpliceReport carrying the message count is itself wrapped in a MoDataReport.
                byte[] data = new byte[0];
                List<ByteMessageResponse> responses = new ArrayList<>();
                for (ByteMessage byteMessage : messages) {
                    data = ByteUtil.concat(data, byteMessage.getPayLoad());
                    if (AndroidUtil.isNotEmpty(byteMessage.getResponseList())) {
                        responses.addAll(byteMessage.getResponseList());
                    }
                }
                // 封装SpliceReport
                SpliceReport spliceReport = new SpliceReport(messages.size(), data);

                ByteMessage message = new ByteMessage();
                message.setPayLoad(GenerateByteUtil.getBytes(new MoDataReport(GenerateByteUtil.getBytes(spliceReport))));
                message.setResponseList(responses);
                // 发送拼接报文信息
                EventBus.getDefault().post(message);
            }
            // Locks this, the same lock addReport and addReports hold, so no add can fall between
            // the empty check and stopping the timer; any later add restarts it.
            synchronized (this) {
                if (this.messageQueue.size() == 0) {
                    this.stopTimer();
                }
            }
        }
    }

    /***
     * 报文拼接后的Mo-data是否仍在最大长度限制内
     */
    private boolean couldSpliceMessages(List<ByteMessage> list, ByteMessage message) {
        // Sums the batch payloads and the candidate, subtracts that sum and 4 more bytes from
        // MAX_MO_MESSAGE_SIZE, and requires a positive rest. With a limit of 340 and a 200-byte
        // batch, a 130-byte candidate leaves 340-330-4=6 and is spliced, while a 136-byte
        // candidate leaves 0 and is refused.
        int size = 0;
        for (ByteMessage byteMessage : list) {
            size += byteMessage.getPayLoad().length;
        }
        int totalSize = IridiumConstant.MAX_MO_MESSAGE_SIZE - (size + message.getPayLoad().length);
        totalSize -= 4;
        return totalSize > 0;
    }
}
