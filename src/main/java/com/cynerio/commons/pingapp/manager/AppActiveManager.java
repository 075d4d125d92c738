/*
 * Runs UDP ping monitoring between redundant servers that share an ordered server list.
 * startMonitor makes index 0 active and every other index inactive. It then runs up to two tasks
 * on a two-thread pool: a client that pings every server ahead of this one and passes each reply
 * to the AppActiveChecker, and a listener that answers pings on this server's port. Both sides
 * exchange Java-serialized VOs from the ActiveTransFactory and read received bytes through
 * deserialize, which admits only a narrow set of classes. stopMonitor interrupts both tasks and
 * closes the listening socket.
 */
package com.cynerio.commons.pingapp.manager;

import com.cynerio.commons.pingapp.factory.ActiveTransFactory;
import com.cynerio.commons.pingapp.model.ActiveReqVO;
import com.cynerio.commons.pingapp.model.ActiveResVO;
import com.cynerio.commons.pingapp.model.ActiveServerInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Activeサーバートランザクション管理クラス.
 */
public class AppActiveManager {

    /** デフォルトtimeout時間 */
    private final int DEFAULT_SO_TIMEOUT = 1000 * 10;

    /** logger */
    private final Logger logger = LogManager.getLogger(getClass());

    /** transファクトリ */
    private final ActiveTransFactory transFactory;

    /** Active状態確認インターフェース */
    private final AppActiveChecker activeChecker;

    /** 監視用スレッドプール */
    private final ExecutorService executor = Executors.newFixedThreadPool(2);

    /** ping受信用ソケット */
    private volatile DatagramSocket pingServerSocket;

    /**
     * Activeサーバートランザクション管理クラスを生成します.
     * 
     * @param activeChecker Active状態確認インターフェース
     * @param transFactory transファクトリ
     */
    public AppActiveManager(AppActiveChecker activeChecker, ActiveTransFactory transFactory) {
        this.transFactory = transFactory;
        this.activeChecker = activeChecker;
    }

    /**
     * [0-N]現在のserverのApp番目です.
     */
    protected int activeIndex = 0;

    /**
     * Active状態サーバーのlist
     */
    protected List<ActiveServerInfo> activeServerList;

    /**
     * Activeサーバーチェック用間隔時間(ミリ秒)
     */
    public long clientCheckInterval = 30 * 1000L;

    /**
     * Active状態を取得します.
     * 
     * @return true：Active状態、false：not Active状態
     */
    public boolean isCanActive() {
        return activeChecker.isCanActive();
    }

    /**
     * 自身のindexを設定します.
     * 
     * @param activeIndex [0-N]現在のserverのApp番目
     */
    public void setActiveIndex(int activeIndex) {
        this.activeIndex = activeIndex;
    }

    /**
     * サーバーlistを設定します.
     * 
     * @param activeServerList Active状態サーバーのlist
     */
    public void setActiveServerList(List<ActiveServerInfo> activeServerList) {
        this.activeServerList = activeServerList;
    }

    /**
     * Active監視用間隔時間を設定します.
     * 
     * @param secInterval 間隔時間 (sec)
     */
    public void setClientCheckInterval(long secInterval) {
        // Converts seconds to milliseconds, so 5 becomes 5000; the AppPingClient constructor reads
        // this value for its receive timeout, so it must be set before startMonitor.
        this.clientCheckInterval = secInterval * 1000;
    }

    /**
     * サーバー情報を設定します.
     * 
     * @param resVo サーバー情報
     * @return true：設定に成功、false：設定に失敗
     */
    private boolean setActiveSvrData(ActiveResVO resVo) {
        return activeChecker.setActiveSvrData(resVo);
    }

    /**
     * 受信データをActive通信用VOへ復元します.
     * 
     * @param data 受信データ
     * @param offset 開始位置
     * @param length データ長
     * @param expectedType 想定するVOのクラス
     * @return 復元したオブジェクト
     * @throws IOException 復元エラー
     */
    private static Object deserialize(byte[] data, int offset, int length, final Class<?> expectedType)
            throws IOException {
        // Every class descriptor in the stream passes through resolveClass before its object is
        // built, including nested field types, so one unaccepted class anywhere aborts the whole
        // read with InvalidClassException.
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data, offset, length)) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                Class<?> clazz = super.resolveClass(desc);
                if (!isAcceptedClass(clazz, expectedType)) {
                    throw new InvalidClassException(desc.getName(), "unexpected class in ping message");
                }
                return clazz;
            }

            @Override
            protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                // Dynamic proxy descriptors are refused outright, since they would not go through
                // the class check in resolveClass.
                throw new InvalidClassException("proxy classes are not accepted in ping message");
            }
        };
        try {
            return in.readObject();
        } catch (ClassNotFoundException e) {
            // Wraps a class that cannot be found locally, so callers only handle IOException.
            throw new IOException(e);
        } finally {
            in.close();
        }
    }

    /**
     * ping電文として受け付けるクラスかを判定します.
     * 
     * @param clazz 判定対象クラス
     * @param expectedType 想定するVOのクラス
     * @return true：受け付ける、false：受け付けない
     */
    private static boolean isAcceptedClass(Class<?> clazz, Class<?> expectedType) {
        // An array is judged by its element type, so long[][] is judged as long and ActiveResVO[]
        // as ActiveResVO.
        while (clazz.isArray()) {
            clazz = clazz.getComponentType();
        }
        if (clazz.isPrimitive()) {
            return true;
        }
        // Accepts the expected type itself and its supertypes, such as Object or Serializable,
        // plus any subtype of ActiveReqVO or ActiveResVO.
        if (clazz.isAssignableFrom(expectedType) || ActiveReqVO.class.isAssignableFrom(clazz)
                || ActiveResVO.class.isAssignableFrom(clazz)) {
            return true;
        }
        String name = clazz.getName();
        String langPackage = "java.lang.";
        // Otherwise only classes directly in java.lang pass: java.lang.Long has no dot after the
        // prefix and is accepted, while java.lang.reflect.Proxy has one and is rejected.
        return name.startsWith(langPackage) && name.indexOf('.', langPackage.length()) < 0;
    }

    /**
     * Active状態確認を行います.
     */
    public void checkCanActive() {
        activeChecker.checkCanActive();
    }

    /**
     * 自身のserver情報を取得します.
     * 
     * @return 自身のserver情報
     */
    public ActiveServerInfo getSelfServerInfo() {

        // Returns null when no list is set; otherwise activeIndex must be a valid position in the
        // list, or List.get throws.
        if (activeServerList == null || activeServerList.isEmpty()) {
            return null;
        } else {
            return activeServerList.get(activeIndex);
        }
    }

    /**
     * 開始
     */
    public void startMonitor() {

        // Fails before any thread starts when no server list has been set.
        if (activeServerList == null || activeServerList.isEmpty()) {
            throw new RuntimeException("active server configuration information does not exist.");
        }

        activeChecker.start();

        // The first server in the list starts as active; every other server starts inactive and
        // waits for the checker to decide from the ping results.
        if (activeIndex == 0) {
            activeChecker.setCanActive(true);
        } else {
            activeChecker.setCanActive(false);
        }

        // Only servers after the first have servers ahead of them to watch, so index 0 never runs
        // a client.
        if (activeIndex > 0) {
            // 自身のserverが先頭ではない場合、上位のserverを監視する。
            AppPingClient client = new AppPingClient();
            executor.execute(client);
        }
        // The listener is started so that servers later in the list can ping this one.
        if (activeIndex < activeServerList.size()) {
            // ping受信用serverを起動する。
            AppPingServer server = new AppPingServer();
            executor.execute(server);
        }
    }

    /**
     * active server監視クラス
     */
    public class AppPingClient implements Runnable {

        /** logger */
        private final Logger logger = AppActiveManager.this.logger;

        /** ソケット */
        protected DatagramSocket socket;

        /** ソケット受信情報timeout値 */
        protected int receiveSoTimeout = DEFAULT_SO_TIMEOUT;

        /** udpソケット受信 buffer */
        private byte[] buffer = new byte[1024 * 64 - 28];

        /**
         * コンストラクター
         */
        public AppPingClient() {
            // Keeps the low 32 bits of the millisecond interval as an int, subtracts 500 and
            // applies a floor of DEFAULT_SO_TIMEOUT: 30000 ms gives 29500, while 5000 ms gives
            // 4500, which is raised to 10000.
            int soTimeout = (int) (clientCheckInterval & 0xFFFFFFFFL) - 500;
            if (soTimeout < DEFAULT_SO_TIMEOUT) {
                soTimeout = DEFAULT_SO_TIMEOUT;
            }

            if (logger.isDebugEnabled()) {
                logger.debug("ping client receive soTimeout:" + soTimeout);
            }
            receiveSoTimeout = soTimeout;

            initSocket();
        }

        /**
         * ソケットを初期化します.
         */
        private void initSocket() {

            DatagramSocket tempSocket = null;
            try {

                // The unbound socket gets an ephemeral local port; replies reach it because the
                // listener answers to the sender's address.
                tempSocket = new DatagramSocket();
                tempSocket.setSoTimeout(receiveSoTimeout);

            } catch (Exception e) {
                logger.warn("", e);
                return;
            } finally {
                // Assigned in finally, so socket is replaced on every call and is left null if
                // creation failed.
                socket = tempSocket;
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void run() {


            AppActiveManager appActiveMgr = AppActiveManager.this;

            while (true) {
                // Each round ends in finally with a fresh checkCanActive, whether the pings
                // succeeded or failed, so missing replies are still evaluated.
                try {
                    // Pings servers 0 to activeIndex-1 in list order; because the try wraps the
                    // whole loop, an error on one server skips the remaining servers for that
                    // round.
                    for (int i = 0; i < appActiveMgr.activeIndex; i++) {

                        // active状態サーバーの時刻を取得
                        ActiveResVO serverData = checkActiveServer(appActiveMgr.activeServerList.get(i));
                        // 時刻を設定
                        appActiveMgr.setActiveSvrData(serverData);
                    }
                } catch (Exception e) {
                    logger.warn("", e);
                    // A closed socket is recreated so the next round can send again.
                    if (socket.isClosed()) {
                        // ソケットが閉じられた場合、ソケットを初期化
                        initSocket();
                    }
                } finally {

                    // ACTIVE状態確認
                    appActiveMgr.checkCanActive();

                    if (logger.isDebugEnabled()) {
                        logger.debug("server index " + AppActiveManager.this.activeIndex + " client can active:" + appActiveMgr.isCanActive());
                    }
                }

                try {
                    // Sleeps the full interval after each round; an interrupt from stopMonitor
                    // arrives here, closes the socket and ends the task.
                    Thread.sleep(appActiveMgr.clientCheckInterval);
                } catch (InterruptedException e) {
                    logger.warn(e.getMessage());
                    logger.warn("shutdown AppPingClient");
                    if (socket != null) {
                        socket.close();
                    }
                    return;
                }
            }

        }

        /**
         * サーバーステータスチェック
         * 
         * @param serverInfo サーバー情報
         * @return サーバー時刻
         * @throws IOException
         */
        private ActiveResVO checkActiveServer(ActiveServerInfo serverInfo) throws IOException {

            try {
                long currentTime = System.currentTimeMillis();
                ActiveReqVO reqVo = transFactory.createReqVO();
                // The request is Java-serialized whole, and the reply is read into the 65508-byte
                // buffer, so each message must fit in a single datagram.
                byte[] data = SerializationUtils.serialize(reqVo);

                DatagramPacket packet = new DatagramPacket(data, data.length, InetAddress.getByName(serverInfo.getIp()),
                        serverInfo.getPort());
                socket.send(packet);

                if (logger.isDebugEnabled()) {
                    logger.debug(AppActiveManager.this.activeIndex + " client send:" + currentTime);
                }
                // The same packet object is reused for the reply by pointing it at buffer; receive
                // blocks up to receiveSoTimeout and then throws SocketTimeoutException, an
                // IOException that ends the round in run.
                packet.setData(buffer, 0, buffer.length);
                socket.receive(packet);

                data = packet.getData();

                long serverTime = -1L;
                // A fresh response VO from the factory supplies the expected class for the class
                // check, and the offset and length limit reading to the bytes actually received.
                ActiveResVO resVo = (ActiveResVO) deserialize(data, packet.getOffset(), packet.getLength(),
                        transFactory.createResVO().getClass());
                if (logger.isDebugEnabled()) {
                    logger.debug(AppActiveManager.this.activeIndex + " client receive:" + serverTime);
                }

                return resVo;
            } finally {

                if (logger.isDebugEnabled()) {
                    logger.debug("======= END check Active Server!============");
                }
            }

        }
    }

    /**
     * pingを受信するクラス.
     */
    public class AppPingServer implements Runnable {

        /** logger */
        private final Logger logger = AppActiveManager.this.logger;

        /** 受信用データ */
        private byte[] buffer = new byte[1024 * 64 - 28];

        /**
         * {@inheritDoc}
         */
        @Override
        public void run() {

            // 自サーバー情報取得
            ActiveServerInfo serverInfo = AppActiveManager.this.getSelfServerInfo();

            if (logger.isDebugEnabled()) {
                logger.debug("start active server info:" + serverInfo);
            }
            DatagramSocket socket = null;
            try {

                // serverInfo is the entry at activeIndex, and only its port is used, so the socket
                // listens on all local addresses; it is also stored in pingServerSocket so
                // stopMonitor can close it.
                socket = pingServerSocket = new DatagramSocket(serverInfo.getPort());

                if (logger.isDebugEnabled()) {
                    logger.debug("socket soTimeOut:" + socket.getSoTimeout());
                }

                // No receive timeout is set, so each receive blocks until a datagram arrives or
                // the socket is closed.
                while (true) {
                    try {
                        DatagramPacket packet = receive(socket);
                        // Every received datagram gets a reply, sent back to the address and port
                        // it came from.
                        send(socket, packet);
                        // The 500 ms pause after each reply limits how fast this loop answers, and
                        // it is where an interrupt from stopMonitor ends the loop.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        // 割り込み受信時
                        break;
                    } catch (IOException e) {
                        // クライアント系異常
                        AppActiveManager.this.logger.warn(e.getMessage());
                        // stopMonitor closes the socket to end a blocked receive.
                        if (socket.isClosed()) {
                            // Other IO errors, such as a malformed datagram, are logged and the
                            // loop keeps serving; only a closed socket ends it.
                            break;
                        }
                    }
                }
            } catch (IOException e) {
                // Socket作成失敗時のため、スレッドを終了させる。
                AppActiveManager.this.logger.warn(e.getMessage());
            } finally {
                if (socket != null) {
                    // Closing here covers every exit path, including the break on interruption.
                    socket.close();
                }
            }

            logger.warn("shutdown AppPingServer!");
        }

        /**
         * クライアントへ応答を送信する
         * 
         * @param socket ソケット
         * @param packet 受信packet
         * @throws IOException ioエラー
         */
        private void send(DatagramSocket socket, DatagramPacket packet) throws IOException {
            ActiveResVO resVo = transFactory.createResVO();
            byte[] datas = SerializationUtils.serialize(resVo);
            // Replacing only the data keeps the packet's source address and port, so the reply
            // goes back to the sender of the ping.
            packet.setData(datas, 0, datas.length);
            socket.send(packet);
        }

        /**
         * pingを受信します.
         * 
         * @param socket ソケット
         * @return 受信packet
         * @throws IOException ioエラー
         */
        private DatagramPacket receive(DatagramSocket socket) throws IOException {

            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            socket.receive(packet);

            // The request is deserialized, and so class-checked, only when debug logging is on;
            // otherwise its bytes are never read, and the reply is sent regardless of content.
            if (logger.isDebugEnabled()) {
                byte[] data = packet.getData();
                ActiveReqVO reqVo = (ActiveReqVO) deserialize(data, packet.getOffset(), packet.getLength(),
                        transFactory.createReqVO().getClass());
                logger.debug(AppActiveManager.this.activeIndex + " server receive:" + reqVo.getData());
            }

            return packet;
        }
    }

    /**
     * 停止
     */
    public void stopMonitor() {
        try {
            // shutdownNow interrupts both tasks: the client wakes from its sleep and closes its
            // own socket.
            executor.shutdownNow();
            // An interrupt does not wake a blocked receive, so the ping server socket is closed.
            if (pingServerSocket != null) {
                // Closing makes the blocked receive throw, and AppPingServer then sees isClosed
                // and leaves its loop.
                pingServerSocket.close();
            }
            // Waits up to 10 seconds for both tasks to finish; exceptions here, including
            // interruption of the caller, are ignored.
            executor.awaitTermination(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            // 停止待ち中の例外は無視する。
        }
    }

}
