package ru.obbevan.geoplaner.net.entity;

/**
 * Answer of ProfileService.getHistoryAnalyze, which nothing calls. No field of it is read.
 */
public class HistoryAnalyzeDTO {
}
