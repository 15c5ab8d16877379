/*
 * Holds one process-wide connection to the xTAC daemon: a command socket for request and reply,
 * and an event socket read by a daemon thread. getInstance builds the connection in a fixed order.
 * It reads host, ports and ping timeout from the BaseConfiguration entry of the JavaPOS XML file,
 * opens both sockets, registers the ping listener, sends VERSION as a smoke test, and then starts
 * the reader. sendCommand serializes commands on the instance lock, while the reader passes events
 * to the registered XtacListeners. When the event stream fails, every listener's onError runs and
 * the channel closes, so the next getInstance connects anew.
 */
package de.quarolio.jpos.common_etl.service.impl;

import de.quarolio.jpos.common_etl.service.Syslog;
import de.quarolio.jpos.common_etl.service.XtacCommand;
import de.quarolio.jpos.common_etl.service.XtacEvent;
import de.quarolio.jpos.common_etl.service.XtacListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.sql.Timestamp;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import jpos.JposConst;
import jpos.JposException;
import jpos.loader.JposServiceLoader;
import jpos.util.JposProperties;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Shared connection to the xTAC command and event sockets.
 * Obtain it through {@link XtacChannel#getInstance()}.
 */
public class XtacChannel {
    /**
     * Syslog's methods are static, so this instance holds no state.
     */
    private Syslog logger = new Syslog();

    /**
     * getInstance sets it under the class lock, and close sets it back to null.
     */
    private static XtacChannel instance;

    /**
     * Set by the ping listener's onError after the event stream fails. While it is non-null,
     * checkState makes addListener and sendCommand throw it.
     */
    private XtacNotAvailableException xtacNotAvailableException;

    private String host;
    private int commandPort;
    private int listenerPort;
    /**
     * Milliseconds, used as the event socket's read timeout.
     */
    private int pingTimeout;

    private Socket cmdSocket;
    private DataOutputStream cmdSocketOut;
    private DataInputStream cmdSocketIn;

    /**
     * Copy-on-write, so the reader thread can iterate while other threads add or remove listeners.
     */
    private List<XtacListener> listeners = new CopyOnWriteArrayList<>();
    private Socket listenerSocket;

    /**
     * Time of the last line read from the event socket. The ping listener also sets it on each
     * Ping event.
     */
    private Timestamp lastPingTime;


    // to force use {@link XtacChannel#getInstance()} use private default constructor
    private XtacChannel() {
    }


    public void addListener(XtacListener xtacListener) throws JposException {
        // Once the stream has failed, this throws the stored exception, so no listener joins a
        // dead channel.
        checkState();
        listeners.add(xtacListener);
    }


    /**
     * Integer.parseInt also throws on null, so a missing property is reported the same way as a
     * value such as "abc". Each report reads the property again.
     */
    private int channelProperty(Node jposEntry, String propertyName) throws JposException {
        try {
            return Integer.parseInt(getChannelPropertyfromJposXml(jposEntry,propertyName));
        }catch(Exception e){
            logger.error("JPOSCom: Property "+propertyName+" value ="+getChannelPropertyfromJposXml(jposEntry,propertyName)+" is not a number"+e);
            throw new XtacNotAvailableException("Property "+propertyName+" value ="+getChannelPropertyfromJposXml(jposEntry,propertyName)+" is not a number", e);
        }
    }

    private void checkState() throws JposException {
        if(xtacNotAvailableException != null) {
            throw xtacNotAvailableException;
        }
    }

    public void close() {
        if(instance == null) {
            return;
        }
        logger.debug("JPOSCom: Closing xTAC channel " + host + ":" + commandPort);
        try {
            // If any of these close calls throws, the rest of this block is skipped, but the
            // fields below are still cleared.
            cmdSocketIn.close();
            cmdSocketOut.close();
            cmdSocket.close();
        } catch (IOException e) {
            logger.warn("JPOSCom: Failed closing command socket:" + e);
        }
        cmdSocketIn = null;
        cmdSocketOut = null;
        cmdSocket = null;
        try {
            listenerSocket.close();
        } catch (IOException e) {
            logger.warn("JPOSCom: Failed closing event socket:" + e);
        }
        listenerSocket = null;
        // Clearing the stored exception and the singleton lets the next getInstance build a fresh
        // channel.
        xtacNotAvailableException = null;
        instance = null;
    }

    private void commandChannelSmokeTest() throws JposException {
        // VERSION is a query, so any non-error reply passes. A failed write or read aborts init
        // before the reader thread exists.
        sendCommand(XtacCommand.VERSION);
    }

    /**
     * Returns the value attribute of the first child element whose name attribute equals name, or
     * null when no child matches. For example, a child with name host and value x gives x.
     */
    private String getChannelPropertyfromJposXml(Node jposEntry,String name) {

        for(int i=0;i<jposEntry.getChildNodes().getLength();i++){
            if(jposEntry.getChildNodes().item(i) instanceof Element) {
                Element element = (Element)jposEntry.getChildNodes().item(i);
                if(element.getAttribute("name").equals(name)){
                    return element.getAttribute("value");
                }
            }
        }
        return null;
    }

    private void init() throws JposException{
        logger.debug("JPOSCom: Creating xTAC channel");
        initParams();
        initSockets();
        // Registered before the reader starts, so the ping listener sees the first event and any
        // later stream failure.
        initPingListener();
        // Runs after both sockets are open. A daemon that does not answer fails init while no
        // reader thread is running yet.
        commandChannelSmokeTest();
        initProcessing();
        logger.info("JPOSCom: xTAC channel created, CMD" + host + ":" + commandPort + "EVT:" + host + ":" + listenerPort + " timeout:" + pingTimeout);
    }

    private void initParams() throws JposException{
        DOMParser domParser = new DOMParser();
        try {
            // External entity resolution is turned off, so parsing reads only the named
            // configuration file.
            domParser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            domParser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            JposProperties jposProperties = JposServiceLoader.getManager().getProperties();
            // The file named by jpos.config.populatorFile in the JavaPOS properties. Any failure
            // here, including an unreadable file or bad XML, becomes XtacNotAvailableException.
            InputSource inputSource = new InputSource(new FileInputStream(new File(jposProperties.getPropertyString("jpos.config.populatorFile"))));
            domParser.parse(inputSource);
        } catch (Exception e) {
            logger.error("JPOSCom: property file not found "+e);
            throw new XtacNotAvailableException("JPOSCom: property file not found", e);
        }
        Document document = domParser.getDocument();
        NodeList nodeList = document.getElementsByTagName("JposEntry");

        Node jposEntry = null;

        // When several entries are named BaseConfiguration, the last one wins. When none is,
        // jposEntry stays null.
        for (int i=0;i<nodeList.getLength();i++) {
            if(((Element)nodeList.item(i)).getAttribute("logicalName").equals("BaseConfiguration")) {
                jposEntry=nodeList.item(i);
            }
        }

        // host is taken as text without validation; the three numeric values go through
        // channelProperty.
        host = getChannelPropertyfromJposXml(jposEntry,"host");
        commandPort = channelProperty(jposEntry,"command_port");
        listenerPort = channelProperty(jposEntry,"event_port");
        pingTimeout = channelProperty(jposEntry,"ping_timeout");
    }

    /**
     * On stream failure this listener closes the channel and stores the exception, so the next
     * getInstance reconnects.
     */
    private void initPingListener() throws JposException {
        logger.debug("JPOSCom: Creating ping listener with timeout " + pingTimeout + "ms");
         addListener(new XtacListener() {
            @Override
            public void fire(XtacEvent event, String... params) {
                if (event != XtacEvent.Ping) {
                    return;
                }
                XtacChannel.this.lastPingTime = new Timestamp(System.currentTimeMillis());
            }

            @Override
            public void onError(XtacNotAvailableException ex) throws JposException {
                // After close, which clears it, so this closed channel keeps failing checkState.
                XtacChannel.this.close();
                xtacNotAvailableException = ex;
            }
        });
        logger.info("JPOSCom: ping listener initialized successfully, host " + host + ":" + listenerPort+" ,timeout " + pingTimeout + "ms");
    }

    private void initProcessing() throws JposException {
        // start thread
        Thread t = new Thread(() -> {
            try {
                processListening();
            } catch (JposException e) {
                e.printStackTrace();
            }
        }, "xTAC daemon");
        // A daemon thread does not keep the JVM alive when other threads finish.
        t.setDaemon(true);
        t.setPriority(Thread.NORM_PRIORITY);
        t.start();
        logger.debug("JPOSCom: processing created:" + t);
    }

    private void initSockets() throws JposException {
        logger.debug("JPOSCom: opening command socket " + host + ":" + commandPort);
        try {
            cmdSocket = new Socket(host, commandPort);
            cmdSocketIn = new DataInputStream(new BufferedInputStream(cmdSocket.getInputStream()));
            // Writes collect in a 100-byte buffer until flush, so sendCommand must flush after
            // writing.
            cmdSocketOut = new DataOutputStream(new BufferedOutputStream(cmdSocket.getOutputStream(), 100));
        } catch (Exception e) {
            logger.error("JPOSCom: ERROR connecting CMD socket"+e);
            throw new XtacNotAvailableException("JPOSCom: ERROR connecting CMD socket", e);
        }
        logger.debug("JPOSCom: opening listener socket " + host + ":" + listenerPort);
        try {
            listenerSocket = new Socket(host, listenerPort);
            // If no line, heartbeat included, arrives within pingTimeout milliseconds, readLine
            // throws SocketTimeoutException, which is an IOException. For example, a value of 5000
            // ends processing after 5 seconds of silence.
            listenerSocket.setSoTimeout(pingTimeout);
        } catch (Exception e) {
            logger.error("JPOSCom: ERROR connecting EVT socket"+e);
            throw new XtacNotAvailableException("JPOSCom: ERROR connecting CMD socket", e);
        }
    }

    public boolean isConnectedCmd() {
        return cmdSocket.isConnected();
    }

    public boolean isConnected(){
        // A closed channel has no sockets left.
        return (cmdSocket != null && cmdSocket.isConnected() && listenerSocket.isConnected());
    }

    /**
     * Runs on the daemon thread. Each line is matched by prefix to an XtacEvent and passed to
     * every listener; unknown lines are logged and skipped. Any IOException, a read timeout or
     * the end of the stream included, reaches every listener through onError, clears the list
     * and ends the thread.
     */
    protected void processListening() throws JposException {
        BufferedReader in = null;
        // A failure to get the stream throws before any listener is notified.
        try {
            in = new BufferedReader(new InputStreamReader(listenerSocket.getInputStream()));
        } catch (IOException e) {
            throw new XtacNotAvailableException("Listener channel cannot be connected", e);
        }
        // The outer loop resumes reading after an unsupported line. Only an IOException leaves it.
        while(true) {
            try {
                for( ; ; ) {
                    String message = in.readLine();
                    // Every line, heartbeat or event, counts as a sign of life.
                    this.lastPingTime = new Timestamp(System.currentTimeMillis());
                    if (message == null) {
                        // The daemon has closed the event stream: handled like a failed read.
                        throw new IOException("xTAC event stream ended");
                    } else if (!message.startsWith("HB")){
                        logger.trace("JPOSCom: Event received: " + message);
                    }
                    // "HB" matches Ping. A line that matches no constant throws
                    // IllegalXtacMessageException, which the catch below logs before reading
                    // resumes.
                    XtacEvent event = Stream.of(XtacEvent.values())
                            .filter(e -> e.match(message))
                            .findAny()
                            .orElseThrow(() -> new IllegalXtacMessageException(String.format("Event message not supported: %s", message)));

                    String[] params = event.parseParams(message);

                    // Listeners run on this reader thread in registration order, so a listener
                    // that blocks delays every later event.
                    listeners.stream().forEach((l) -> l.fire(event, params));
                }
            } catch (IllegalXtacMessageException e) {
                logger.debug("JPOSCom: Not supported event message:"+e);
            } catch (IOException ioe) {
                XtacNotAvailableException finalException = new XtacNotAvailableException("Ping Timeout", ioe);
                logger.error("JPOSCom: ping timeout");
                // The list is copy-on-write, so a listener that removes itself from onError does
                // not keep the others from being called.
                listeners.stream().forEach((l) -> {
                    try {
                        logger.trace("JPOSCom: Notifying " + l + " about xTAC processing has been stopped:"+finalException.toString());
                        l.onError(finalException);
                    }catch (Exception e) {
                        logger.warn("JPOSCom: Calling listener failed"+e);
                    };
                });
                // No listener stays attached to the failed stream.
                listeners.clear();
                // Rethrowing ends the reader thread; the lambda in initProcessing prints the
                // exception.
                throw finalException;
            }
        }
    }

    public void removeListener(XtacListener xtacListener) throws JposException {
        // Unlike addListener, this does not check the state, so removal still works after a
        // failure.
        this.listeners.remove(xtacListener);
    }

    /**
     *
     * @param cmd The command to be executed
     * @param params optional parameters in case the command needs some parameters
     * @return The response to the received command
     * @throws JposException if the command cannot be sent or the response is illegal
     */
    public synchronized String sendCommand(XtacCommand cmd, String ...params) throws JposException{
        // Sends the message with no line terminator. The reply is whatever a single read returns,
        // up to 100 bytes, trimmed. One command at a time, so callers get their own replies.
        checkState();
        // For example, LAMP_SWITCH_ON with no parameters gives "lamp 0 on".
        String message = cmd.toMessage(params);
        try {
            // Any bytes still buffered from an earlier call go out before this message.
            cmdSocketOut.flush();
            // Encoded with the platform default charset.
            cmdSocketOut.write(message.getBytes());

        } catch (Exception ex) {
            logger.error("JPOSCom: Command can not write to the command channel :"
                    + message+" "+ex);
            throw new XtacNotAvailableException("Command can not write to the command channel :"
                    + message, ex);
        }
        try {
            byte[] b = new byte[100];

            // This flush actually sends the message. Without it, a short command would stay in the
            // 100-byte buffer, and read would block waiting for a reply.
            cmdSocketOut.flush();
            // The count read is ignored. Unfilled bytes stay zero, and trim removes them along
            // with surrounding whitespace, so "ok\n" becomes "ok".
            cmdSocketIn.read(b);
            String response = new String(b).trim();
            // A false check becomes JPOS_E_ILLEGAL. An error reply such as error2 has already
            // thrown JPOS_SOCKET_ERROR inside checkCommandResponse.
            if(!cmd.checkCommandResponse(response)) {
                logger.error("JPOSCom: Illegal response in command channel: "
                        + response );
                throw new JposException(JposConst.JPOS_E_ILLEGAL,"Illegal response in command channel :"+response);
            }
            return response;
        } catch (JposException je) {
            logger.error("JPOSCom: Illegal response in command channel"+je);
            throw je;
        } catch (Exception e) {
            logger.error("JPOSCom: Command channel unexpexted exception"+e);
            throw new XtacNotAvailableException("Command channel unexpexted exception", e);
        }
    }

    /**
     * Returns the shared channel, creating and initializing it on first use.
     * @return unique instance of the {@link XtacChannel} class
     * @throws JposException if the channel cannot be initialized
     */
    public static XtacChannel getInstance() throws JposException{
        // The class lock ensures only one channel is created when threads race on first use. init
        // runs inside the lock, so concurrent callers wait for the connection attempt to finish.
        synchronized (XtacChannel.class) {
            if (instance != null) {
                return instance;
            }
            XtacChannel channel = new XtacChannel();
            try {
                channel.init();
            } catch (JposException e) {
                // Closes what init opened before it failed, so a retry does not leak sockets.
                for (Socket socket : new Socket[] {channel.cmdSocket, channel.listenerSocket}) {
                    try {
                        if (socket != null) {
                            socket.close();
                        }
                    } catch (IOException ioe) {
                        channel.logger.warn("JPOSCom: Failed closing socket:" + ioe);
                    }
                }
                throw e;
            }
            // Published only after init succeeds, so a failed init leaves instance null and the
            // next call retries.
            instance = channel;
            return instance;
        }
    }
}
