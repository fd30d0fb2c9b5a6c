// Stand-in for the dash camera at the other end of the chat: answers a START_PICTURE_MODE-0/1 text with
// the URL of the front/back picture served by the backend stand-in (system property dvr.server).
package com.easemob.chat;

class CarStandIn {
    static final String FRONT = "START_PICTURE_MODE-0";
    static final String BACK = "START_PICTURE_MODE-1";

    private CarStandIn() {
    }

    static void onMessageSent(EMMessage message) {
        if (!(message.getBody() instanceof TextMessageBody)) {
            return;
        }
        String text = ((TextMessageBody) message.getBody()).getMessage();
        String picture;
        if (text != null && text.startsWith(FRONT)) {
            picture = "/Public/picture/front.jpg";
        } else if (text != null && text.startsWith(BACK)) {
            picture = "/Public/picture/back.jpg";
        } else {
            return;
        }
        EMMessage reply = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
        reply.setFrom(message.getTo());
        reply.setChatType(EMMessage.ChatType.Chat);
        reply.addBody(new TextMessageBody(System.getProperty("dvr.server", "") + picture));
        EMChatManager.getInstance().receiveMessage(reply);
    }
}
