package com.PRIDATIA.SMPos;

/**
 * Device actions a receipt printer driver may support (supportsAction) and run (runAction).
 * Reports that take a range get their arguments through runAction's args: aReport, periodReport
 * and periodReportShort a from and a to time (Long), printById a receipt id (Long) and
 * printZByNum a Z report number.
 */
enum PrintAction
{
	printLast,
	printById,
	getSafeSum,
	zReport,
	xReport,
	setTime,
	aReport,
	aReportAll,
	periodReport,
	periodReportShort,
	deviceState,
	sectionReport,
	printZByNum,
	connect_to_acquirer
}
