/*
 * Package-private pair of an id string and a long offset, accessed directly.
 */
package ru.obbevan.geoplaner.net.entity;

class TZBean {
    String id;
    long offset;
}
