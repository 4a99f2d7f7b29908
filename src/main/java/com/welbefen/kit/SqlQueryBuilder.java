package com.welbefen.kit;

import com.welbefen.kit.mail.k9.Account;
import com.welbefen.kit.mail.k9.search.SearchSpecification;

import java.util.List;

/**
 * Turns search conditions into an SQL selection on the local store's messages table. The
 * values go in as parameters.
 */
public class SqlQueryBuilder {

    /**
     * Appends the conditions, ORed, to the query; each value is added to selectionArgs.
     */
    public static void buildWhereClause(Account account, List<SearchSpecification.SearchCondition> conditions,
                                        StringBuilder query, List<String> selectionArgs) {
        boolean first = true;
        for (SearchSpecification.SearchCondition condition : conditions) {
            if (!first) {
                query.append(" OR ");
            }
            first = false;
            if (condition.field == SearchSpecification.Searchfield.MESSAGE_CONTENTS) {
                query.append("(text_content LIKE ? OR html_content LIKE ?)");
                selectionArgs.add(likeValue(condition));
                selectionArgs.add(likeValue(condition));
            } else {
                query.append(columnOf(condition.field)).append(" LIKE ?");
                selectionArgs.add(likeValue(condition));
            }
        }
    }

    private static String likeValue(SearchSpecification.SearchCondition condition) {
        return "%" + condition.value + "%";
    }

    private static String columnOf(SearchSpecification.Searchfield field) {
        switch (field) {
            case SENDER:
                return "sender_list";
            case SUBJECT:
                return "subject";
            case TO:
                return "to_list";
            case CC:
                return "cc_list";
            case BCC:
                return "bcc_list";
            case PREVIEW:
                return "preview";
            default:
                throw new IllegalArgumentException("Unhandled search field: " + field);
        }
    }

    /**
     * Puts the prefix before each of the given column names where it stands alone in the selection
     * (not already after a "."), e.g. "id = ?" with "messages." gives "messages.id = ?".
     */
    public static String addPrefixToSelection(String[] columnNames, String prefix, String selection) {
        String result = selection;
        for (String columnName : columnNames) {
            result = result.replaceAll("(?<=^|[^\\.\\w])\\b" + columnName + "\\b", prefix + columnName);
        }
        return result;
    }
}
