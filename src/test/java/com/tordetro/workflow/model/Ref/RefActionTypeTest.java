/*
 * Checks that RefActionType.main prints exactly "false", captured by pointing System.out at an
 * in-memory buffer; trim drops any line ending.
 */
package com.tordetro.workflow.model.Ref;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class RefActionTypeTest {

	@Test
	void mainPrintsFalseForASuffixedName() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			RefActionType.main(new String[0]);
		} finally {
			// Restored even if main throws, so other tests keep printing to the console.
			System.setOut(out);
		}
		assertThat(printed.toString().trim()).isEqualTo("false");
	}
}
