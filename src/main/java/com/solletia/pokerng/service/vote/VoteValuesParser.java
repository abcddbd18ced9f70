/*
 * Converts a deck of vote values between its stored single-string form and lists of name/value
 * pairs: one parse splits a string into VoteValueResponse items, and the other joins
 * VoteValueRequest items back into a string with SEPARATOR.
 */
package com.solletia.pokerng.service.vote;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.solletia.pokerng.rest.request.VoteValueRequest;
import com.solletia.pokerng.rest.response.VoteValueResponse;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class VoteValuesParser {

    /**
     * Used only for splitting: this regex alternation matches either the SEPARATOR character or
     * one more escaped code point, so stored strings that use either delimiter parse alike.
     */
    public static final String SEPARATOR_SPLIT = "‖|\\u2028";
    public static final String SEPARATOR = "‖";


    /**
     * An entry is split at its first '=', so 'XL=13=x' gives name XL and value 13=x. An entry with
     * no '=' or with a blank side keeps its whole text as both value and name, so '=5' stays '=5'.
     * The returned list is a lazy view that converts each item when it is read.
     */
    public static List<VoteValueResponse> parse(String voteValues) {

        final ImmutableList<String> voteValuesList = ImmutableList.copyOf(voteValues.split(SEPARATOR_SPLIT));

        return Lists.transform(voteValuesList, new Function<String, VoteValueResponse>() {
            @Override
            public VoteValueResponse apply(final String voteString) {
                if (!voteString.contains("=")) {
                    return new VoteValueResponse(voteString, voteString);
                }

                int equalsSignPos = voteString.indexOf('=');
                final String name = voteString.substring(0, equalsSignPos);
                final String value = voteString.substring(equalsSignPos + 1);

                if (StringUtils.isNotBlank(name) && StringUtils.isNotBlank(value)) {
                    return new VoteValueResponse(value, name);
                } else {
                    return new VoteValueResponse(voteString, voteString);
                }
            }
        });
    }

    /**
     * Reverses the splitting parse: an entry whose name equals its value is written once, so 5/5
     * becomes 5, and any other entry becomes name=value, so XL with 13 becomes XL=13.
     */
    public static String parse(final List<VoteValueRequest> voteValues) {
        return StringUtils.join(Lists.transform(voteValues, new Function<VoteValueRequest, String>() {
            @Override
            public String apply(VoteValueRequest vote) {
                if (vote.name.equals(vote.value)) {
                    return vote.value;
                } else {
                    return vote.name + '=' + vote.value;
                }
            }
        }), SEPARATOR);
    }
}
