package com.welbefen.kit.mail.k9.search;

import java.io.Serializable;

/**
 * The parts of a message search: which field, how it is compared, and with what.
 */
public interface SearchSpecification {

    enum Attribute {
        CONTAINS
    }

    enum Searchfield {
        SENDER, SUBJECT, TO, CC, BCC, MESSAGE_CONTENTS, PREVIEW
    }

    class SearchCondition implements Serializable {

        private static final long serialVersionUID = 1L;

        public final Searchfield field;

        public final Attribute attribute;

        public final String value;

        public SearchCondition(Searchfield field, Attribute attribute, String value) {
            this.field = field;
            this.attribute = attribute;
            this.value = value;
        }
    }
}
