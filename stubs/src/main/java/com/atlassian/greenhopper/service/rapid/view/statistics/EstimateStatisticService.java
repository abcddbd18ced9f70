// Stand-in for the Jira host API (see README).
package com.atlassian.greenhopper.service.rapid.view.statistics;
import com.atlassian.greenhopper.model.rapid.RapidView;
import com.atlassian.greenhopper.model.rapid.StatisticsField;
public interface EstimateStatisticService {
    StatisticsField getEstimateStatistic(RapidView rapidView);
}
