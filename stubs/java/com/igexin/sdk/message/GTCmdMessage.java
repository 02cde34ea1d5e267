// Part of the stand-in for the Getui push SDK: a command result (the stand-in sends none).
package com.igexin.sdk.message;

public class GTCmdMessage {
}
