/*
 * Turns each board id mapping from the migration context into a board DTO carrying that board's
 * sessions, and drops boards that end up with no sessions. Mapping entries are keyed by server
 * board id with the cloud board id as value, both as strings, and the sessions come from the
 * session provider, looked up by server board id.
 */
package com.solletia.pokerng.cloudmigration.provider;

import com.solletia.pokerng.cloudmigration.dto.BoardDto;

import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BoardDtoProvider {
    private final static Logger log = LoggerFactory.getLogger(BoardDtoProvider.class);

    private final SessionDtoProvider sessionDtoProvider;

    @Autowired
    public BoardDtoProvider(SessionDtoProvider sessionDtoProvider) {
        this.sessionDtoProvider = sessionDtoProvider;
    }

    /**
     * The empty-session filter runs after each BoardDto is built, so the session provider is still
     * called once per mapped board, even for boards that are dropped.
     */
    public Set<BoardDto> provide(MappingContext context) {
        return context
                .getMappings(MappingContext.Type.BOARD)
                .entrySet()
                .stream()
                .map(createBoardDto(context))
                .filter(boardDto -> !boardDto.getSessions().isEmpty())
                .collect(Collectors.toSet());
    }

    private Function<Map.Entry<String, String>, BoardDto> createBoardDto(MappingContext context) {
        return entry -> {
            // Both ids must be numeric strings, otherwise Long.parseLong throws
            // NumberFormatException and stops the whole stream.
            long serverBoardId = Long.parseLong(entry.getKey());
            long cloudBoardId = Long.parseLong(entry.getValue());
            return new BoardDto(
                    cloudBoardId,
                    serverBoardId,
                    sessionDtoProvider.provide(context, serverBoardId)
            );
        };
    }
}
