// Part of the stand-in for the Yuntongxun ECSDK (IM): one chat message. The app stores the
// ordinals of Direction and MessageStatus (SEND 0, RECEIVE 1; SUCCESS 2).
package com.yuntongxun.ecsdk;

public class ECMessage {
    private final Type type;
    private String msgId;
    private String from;
    private String to;
    private String sessionId;
    private String userData;
    private long msgTime;
    private Direction direction = Direction.SEND;
    private MessageStatus msgStatus = MessageStatus.INIT;
    private ECMessageBody body;

    public enum Type {
        TXT, IMAGE, VOICE
    }

    public enum Direction {
        SEND, RECEIVE
    }

    public enum MessageStatus {
        INIT, SENDING, SUCCESS, FAILED
    }

    private ECMessage(Type type) {
        this.type = type;
    }

    public static ECMessage createECMessage(Type type) {
        return new ECMessage(type);
    }

    public Type getType() {
        return type;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    /** The sender's user id. */
    public String getForm() {
        return from;
    }

    public void setForm(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getUserData() {
        return userData;
    }

    public void setUserData(String userData) {
        this.userData = userData;
    }

    public long getMsgTime() {
        return msgTime;
    }

    public void setMsgTime(long msgTime) {
        this.msgTime = msgTime;
    }

    public Direction getDirection() {
        return direction;
    }

    public void setDirection(Direction direction) {
        this.direction = direction;
    }

    public MessageStatus getMsgStatus() {
        return msgStatus;
    }

    public void setMsgStatus(MessageStatus msgStatus) {
        this.msgStatus = msgStatus;
    }

    public ECMessageBody getBody() {
        return body;
    }

    public void setBody(ECMessageBody body) {
        this.body = body;
    }
}
