package m1project.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import m1project.connector.ClientApplication;

import smile.cti.client.ContactInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

/**
 * Класс для отправки запросов на сервер
 */
public class SendRequest {

    /**
     * Отправка запроса на добавление а контакт-лист пользователя
     *
     * @param data
     */
    static public void addUserContact(final Map data) {
        // Each call starts a new unpooled thread and returns at once. Any exception from the
        // connector is caught and dropped without logging, so the caller never learns whether the
        // contact was added.
        new Thread(new Runnable() {
            public void run() {
                try {
                    ClientApplication.getInstance().getClientConnector().addUserContact(data);
                } catch (Exception ex) {
                }
            }
        }).start();
    }

    /**
     * Отправка запроса для удаления сообщения
     * @param sessionInfo
     * @param messageInfo
     */
    static public void deleteMessage(final SessionInfo sessionInfo, final MessageInfo messageInfo) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ClientApplication.getInstance().getClientConnector().deleteMessage(sessionInfo, messageInfo);
                } catch (Exception ex) {
                }
            }
        }).start();
    }

    /**
     * Отправка информации о контакте в отдельном потоке
     * 
     * @param contactInfo
     * @param withImage
     */
    static public void setContactInfo(final ContactInfo contactInfo, final boolean withImage) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    // These two stderr lines mark when the connector call starts and ends. The
                    // second prints only if setContactInfo returns normally.
                    System.err.println("start setContactInfo");
                    ClientApplication.getInstance().getClientConnector().setContactInfo(contactInfo, withImage);
                    System.err.println("stop setContactInfo");
                } catch (Exception ex) {
                    ClientApplication.errorToLog(ex);
                }
            }
        }).start();
    }

    /**
     * Обновляет информацию о контакте на сервере в отдельном потоке
     *
     * @param map
     */
    static public void updateUserInfo(final Map map) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    ClientApplication.getInstance().getClientConnector().updateUserInfo(map);
                } catch (Exception ex) {
                    ClientApplication.errorToLog(ex);
                }
            }
        }).start();
    }

    /**
     * Отправка файла в отдельном потоке
     * 
     * @param file
     * @param sessionInfo
     * @param withLifetime
     */
    static public void sendFile(final File file, final SessionInfo sessionInfo, final boolean withLifetime) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    ClientApplication.getInstance().getClientConnector().sendFile(file, sessionInfo, withLifetime);
                } catch (Exception ex) {
                    ClientApplication.errorToLog(ex);
                }
            }
        }).start();
    }

    /**
     * Отправка запроса для обновления сообщения в отдельном потоке
     * @param sessionInfo
     * @param messageInfo
     */
    static public void updateMessage(final SessionInfo sessionInfo, final MessageInfo messageInfo) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    ClientApplication.getInstance().getClientConnector().updateMessage(sessionInfo, messageInfo);
                } catch (Exception ex) {
                    ClientApplication.errorToLog(ex);
                }
            }
        }).start();
    }

    /**
     * отправляем сообщение в отдельном потоке
     *
     * @param text
     * @param sessionInfo
     * @param withLifetime
     */
    static public void sendMessage(final String text, final SessionInfo sessionInfo, final boolean withLifetime) {
        // Null or empty text sends nothing and starts no thread.
        if (text == null || text.length() == 0) {
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                try {
                    ClientApplication.getInstance().getClientConnector().sendMessage(text, sessionInfo, withLifetime);
                } catch (Exception ex) {
                    ClientApplication.errorToLog(ex);
                }
            }
        }).start();
    }

    /**
     *  Отправка запроса о том, что пользователь печатает ему сообщение или прекратил печатать
     * @param sessionInfo
     * @param typing
     */
    static public void sendTypingIndication(final SessionInfo sessionInfo, final boolean typing) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    ClientApplication.getInstance().getClientConnector().sendTypingIndication(sessionInfo, typing);
                } catch (Exception ex) {
                    ClientApplication.errorToLog(ex);
                }
            }
        }).start();
    }

    /**
     * Делаем сообщения прочитанными
     * @param sessionInfo
     */
    static public void sendDeliveryReport(SessionInfo sessionInfo) {
        // This runs on the caller's thread rather than a new one, so it blocks until sendRead
        // returns. Only new messages are collected, and the list is only tested for
        // emptiness.
        try {
            List<MessageInfo> newMessages = new ArrayList();
            for (MessageInfo message : sessionInfo.getMessages()) {
                if (message.getStatus() == MessageInfo.STATUS_NEW) {
                    newMessages.add(message);
                }
            }
            // sendRead is called once for the whole session, not once per message. Notifications
            // and new-message marks are cleared only if sendRead returns without throwing.
            if (!newMessages.isEmpty()) {
                ClientApplication.getInstance().getClientConnector().sendRead(sessionInfo);
                NotificationUtils.clearMessages();
                NewMessagesControl.removeNewMessages(sessionInfo);
            }
        } catch (Exception ex) {
            ClientApplication.errorToLog(ex);
        }
    }

    /**
     * Отключение оповещений в отдельном потоке
     * @param sessionInfo
     * @param on
     */
    static public void noDisturb(final SessionInfo sessionInfo, final boolean on) {
        new Thread(new Runnable() {
            public void run() {
                // The flag is set on the local session before the server call. If updateSession
                // then fails, the local value stays changed.
                sessionInfo.setProperty("nodisturb", on);
                try {
                    Set<ContactInfo> contacts = Collections.emptySet();
                    // Passes an empty contact set with update type -1.
                    ClientApplication.getInstance().getClientConnector().updateSession(sessionInfo, -1, contacts, false);
                } catch (Exception ex) {
                }
            }
        }).start();
    }

    /**
     * Завершение существующей сессии (покидаем чат) только ная ее идентификатор
     * @param sessionInfo
     */
    static public void leaveSession(final SessionInfo sessionInfo) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    // The single party sent is whatever getUserInfo(false) returns, with update
                    // type 2.
                    Set<ContactInfo> contacts = new HashSet();
                    contacts.add(ClientApplication.getInstance().getClientConnector().getUserInfo(false));
                    ClientApplication.getInstance().getClientConnector().updateSession(sessionInfo, 2, contacts, false);
                    // deleteSession runs only after updateSession has returned and a further
                    // one-second pause. If the update throws, the session is not deleted.
                    Thread.sleep(1000);
                    ClientApplication.getInstance().getClientConnector().deleteSession(sessionInfo);
                } catch (Exception ex) {
                }
            }
        }).start();
    }

    /**
     * Удаление сессии с сервера
     * @param sessionInfo
     */
    static public void deleteSession(final SessionInfo sessionInfo) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Local cleanup runs only if the server delete succeeds. The removed property
                    // key is the session id plus ".keySessMessagesLifeTime", so session id "42"
                    // gives "42.keySessMessagesLifeTime".
                    ClientApplication.getInstance().getClientConnector().deleteSession(sessionInfo);
                    NewMessagesControl.removeNewMessages(sessionInfo);
                    ClientApplication.getInstance().getClientConnector().getProperties().remove(sessionInfo.getSessionId() + ".keySessMessagesLifeTime");
                } catch (Exception ex) {
                    ClientApplication.errorToLog(ex);
                }
            }
        }).start();
    }

    /**
     * Удаления контакта с сервера в отдельном потоке
     * @param contactInfo
     */
    static public void deleteContactInfo(final ContactInfo contactInfo) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ClientApplication.getInstance().getClientConnector().deleteContact(contactInfo);
                } catch (Exception ex) {
                }
            }
        }).start();
    }

    /**
     *  Отправляем контакту запрос о том, что его нельзя добавить в чат
     * @param sess
     */
    static public void sendContactReject(final SessionInfo sess) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The rejected contact is always the first party. An empty party list throws
                    // here, and then nothing is deleted or sent; the exception is only logged.
                    ContactInfo contact = sess.getParties().get(0);
                    // deleteSession starts its own thread, so the reject request below can reach
                    // the server before the session is deleted.
                    deleteSession(sess);
                    ClientApplication.getInstance().getClientConnector().sendContactReject(contact.getUserId());
                } catch (Exception ex) {
                    ClientApplication.errorToLog(ex);
                }
            }
        }).start();
    }

    /**
     * Подтверждаем контакту то, что его можно добавить
     * @param contact
     * @param infoContactMessage
     */
    static public void sendContactAccept(final ContactInfo contact, final String infoContactMessage) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    // A null contact throws inside the thread and is silently dropped.
                    ClientApplication.getInstance().getClientConnector().sendContactAccept(contact.getUserId(), infoContactMessage);
                } catch (Exception ex) {
                }
            }
        }).start();
    }

    /**
     * Отправляем приглашения контакту о том, что он добавлен в чат
     * @param contactInfo
     * @param message
     */
    static public void inviteContact(final ContactInfo contactInfo, final String message) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ClientApplication.getInstance().getClientConnector().inviteContact(contactInfo, message);
                } catch (Exception ex) {
                }
            }
        }).start();
    }

    /**
     * Удаляем сообщения на сервере в отдельном потоке
     * @param sessionInfo
     */
    static public void deleteMessages(final SessionInfo sessionInfo) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    sessionInfo.getMessages().iterator();
                    ClientApplication.getInstance().getClientConnector().deleteMessages(sessionInfo);
                } catch (Exception ex) {
                }
            }
        }).start();
    }

    /**
     * Блокируем контакт в отдельном потоке
     * @param contactInfo
     */
    static public void blockContact(final ContactInfo contactInfo) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ClientApplication.getInstance().getClientConnector().blockContact(contactInfo);
                } catch (Exception ex) {
                }
            }
        }).start();
    }

    /**
     *  Разблокируем контакт в отдельном потоке
     * @param contactInfo
     */
    static public void unblockContact(final ContactInfo contactInfo) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ClientApplication.getInstance().getClientConnector().unblockContact(contactInfo);
                } catch (Exception ex) {
                }
            }
        }).start();
    }

    /**
     *  Меняем имя сессии
     * @param session
     */
    static public void changeSessionName(final SessionInfo session) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The new name must already be set on the session, since only the session
                    // object is sent. Uses update type 0 and passes no parties.
                    ClientApplication.getInstance().getClientConnector().updateSession(session, 0, null, false);
                } catch (Exception ex) {
                }
            }
        }).start();
    }

    /**
     *  Обновляем сессию
     * @param session
     * @param updateType
     * @param parties
     * @param withImage
     */
    static public void updateSession(final SessionInfo session, final int updateType, final Set<ContactInfo> parties, final boolean withImage) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs on a separate thread, so the caller must not change parties after this
                    // call.
                    ClientApplication.getInstance().getClientConnector().updateSession(session, updateType, parties, withImage);
                } catch (Exception ex) {
                }
            }
        }).start();

    }

    /**
     * Загрузим предыдущие сообщения в фоновом режиме
     *
     * @param sessionInfo
     */
    static public void loadPreviousMessages(final SessionInfo sessionInfo) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ClientApplication.getInstance().getClientConnector().loadPreviousMessages(sessionInfo);
                } catch (Exception ex) {
                }
            }
        }).start();
    }

}
