package com.alvavel.oaclient.bean;

/**
 * The notice screens only declare a field of this type; nothing is read from it.
 */
public class NoticeDetail {
}
