-- The on-demand widget cache: rows of computed widget data, per widget, probe and category.
CREATE TABLE IF NOT EXISTS OnDemandWidgetCache (
    WIDGETID BIGINT NOT NULL,
    PROBEID VARCHAR(100),
    CATEGORY VARCHAR(100),
    DATA TEXT
);
