/*
 * Declares the message-type getter and setter that EdgeComput implements.
 */
package com.alrato.changdu.core.model.edge;

public interface EdgeInterface {

  String getMessageType();

  void setMessageType(String messageType);
}
