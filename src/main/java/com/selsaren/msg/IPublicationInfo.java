package com.selsaren.msg;

/**
 * Information about the publication of a message, handed to the
 * {@link IMessageHandler#onMessagePublished(Object, IPublicationInfo)} of the message.
 */
public interface IPublicationInfo {

}
