// Plain stand-in for the Getui push SDK's GTNotificationMessage (com.igexin.sdk.message), which can't
// be had here: a notification shown by the push channel. The app reads none of its members.
package com.igexin.sdk.message;

public class GTNotificationMessage {
}
