// Stand-in for the Jira host API (see README).
package com.atlassian.extras.api;
public final class Product {
    /**
     * Only JIRA here; the library's Product defines many more.
     */
    public static final Product JIRA = new Product("jira");
    private final String namespace;
    private Product(String namespace) {
        this.namespace = namespace;
    }
    public String getNamespace() {
        return namespace;
    }
}
