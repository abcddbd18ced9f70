/*
 * Assembles the full migration payload: the global settings, every board with its sessions built
 * from the mapping context, and the number of skipped sessions. It then logs totals and warns
 * about entities that could not be mapped. The context's skipped-session list and null-valued
 * mappings are read only after the boards are built, so they reflect what board building recorded.
 */
package com.solletia.pokerng.cloudmigration.provider;

import com.solletia.pokerng.cloudmigration.dto.BoardDto;
import com.solletia.pokerng.cloudmigration.dto.GlobalSettingsDto;
import com.solletia.pokerng.cloudmigration.dto.MigrationDto;
import com.solletia.pokerng.cloudmigration.dto.SessionDto;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MigrationDtoProvider {
    private final static Logger log = LoggerFactory.getLogger(MigrationDtoProvider.class);

    private final BoardDtoProvider boardDtoProvider;
    private final GlobalSettingsDtoProvider globalSettingsDtoProvider;

    @Autowired
    public MigrationDtoProvider(
            BoardDtoProvider boardDtoProvider,
            GlobalSettingsDtoProvider globalSettingsDtoProvider
    ) {

        this.boardDtoProvider = boardDtoProvider;
        this.globalSettingsDtoProvider = globalSettingsDtoProvider;
    }

    public MigrationDto provide(MappingContext context) {
        log.info("Preparing MigrationDto ...");
        GlobalSettingsDto globalSettingsDto = globalSettingsDtoProvider.provide();
        Set<BoardDto> boards = boardDtoProvider.provide(context);

        MigrationDto migrationDto = MigrationDto
                .builder()
                .globalSettings(globalSettingsDto)
                .boards(boards)
                .skippedSessionCount(context.getSkippedSessions().size())
                .build();
        log.trace("migrationDto: {}", migrationDto);
        // The session total sums the session counts across boards, so boards with 3 and 2 sessions
        // log 5.
        log.info("MigrationDto with {} boards and {} sessions is prepared.", migrationDto.getBoards().size(), migrationDto.getBoards().stream().mapToInt(s -> s.getSessions().size()).sum());
        logSkippedEntities(context);
        return migrationDto;
    }


    private void logSkippedEntities(MappingContext context) {
        // The board and session ids are deduplicated, so one board that lost several sessions
        // counts once.
        List<Long> boardIds = context.getSkippedSessions().stream().map(SessionDto::getServerBoardId).distinct().collect(Collectors.toList());
        List<Long> skippedSessionIds = context.getSkippedSessions().stream().map(SessionDto::getServerSessionId).distinct().collect(Collectors.toList());
        // Missing ids are the keys cached as null, which getMappings(type, keys) writes for keys
        // the gateway did not return.
        List<String> missingUserIds = context.getMissedEntityIds(MappingContext.Type.USER_USER_KEY);
        List<String> missingIssueIds = context.getMissedEntityIds(MappingContext.Type.ISSUE);
        List<String> missingCustomFieldIds = context.getMissedEntityIds(MappingContext.Type.CUSTOM_FIELD);

        if (!skippedSessionIds.isEmpty())
            log.warn("{} sessions from {} boards got skipped. Board ids: {} - Session ids: {}", skippedSessionIds.size(), boardIds.size(), boardIds, skippedSessionIds);

        if (!missingUserIds.isEmpty()) {
            log.warn("{} users are missing from cloud. User ids: {}", missingUserIds.size(), missingUserIds);
        }

        if (!missingIssueIds.isEmpty()) {
            log.warn("{} issues are missing from cloud. Issue ids: {}", missingIssueIds.size(), missingIssueIds);
        }

        if (!missingCustomFieldIds.isEmpty()) {
            log.warn("{} custom fields are missing from cloud. Custom field ids: {}", missingCustomFieldIds.size(), missingCustomFieldIds);
        }
    }
}
